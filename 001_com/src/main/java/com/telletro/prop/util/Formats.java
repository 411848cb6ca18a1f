package com.telletro.prop.util;

/**
 * Optimized formatters.
 * <p>Returned values are interned, which ensures that a given numeric value only occurs once in memory.
 */
public class Formats {

  /**
   * Formats an integer with comma separators.
   * @param sb buffer to format into
   * @param n integer to format
   * @return formated string
   */
  private static final String formatInteger(final StringBuffer sb, final long n) {
    return formatInteger(sb,n,0);
  }
  /**
   * One buffer per thread is reused by every public formatter, so a result must be taken as a
   * String before the next call on that thread clears the buffer.
   */
  private static final ThreadLocal<StringBuffer> nfStringBuffer = new ThreadLocal<StringBuffer>();
  private static final StringBuffer getStringBuffer() {
    StringBuffer sb = nfStringBuffer.get();
    if (sb==null) {
      sb = new StringBuffer();
      nfStringBuffer.set(sb);
    } else {
    	sb.delete(0, sb.length());
    }
    return sb;
  }

  /**
   * Digits are appended least significant first and the buffer is reversed at the end. For 1234567
   * it builds "765,432,1", which becomes "1,234,567".
   */
  private static final String formatInteger(final StringBuffer sb, final long n, final int length) {
    // Zero is written as a single "0", and the length padding is not applied to it.
    if (n==0)
    	sb.append("0");
    else {
      // how many times do we loop?
      int i = 1;
      boolean negative = n<0;
      long r = negative ? -n : n;
      while (r>0) {
        // spit out digit
        sb.append(r%10);
        // divide by 10
        r/=10;
        // add commas, if we have enough digits and are using commas
        if ((r>0 && (i%3)==0 ))
          sb.append(",");
        i++;
      } // end loop
      if (negative)
    	  sb.append("-");
      // pad if necessary
      int extras = length - sb.length();
      while (extras-->0)
    	  sb.append("0");
      // reverse
      sb.reverse();
    } // end outer condition
    // Interning makes equal results share one String instance.
    return sb.toString().intern();
  }


	/**
	 * Reverses len bytes in place, starting at off.
	 */
	private static final void reverse(byte[] b,int off, int len)
	{
		int i = 0;
		for (i = 0; i < len / 2; i++)
		{
			byte tmp = b[off+i];
			b[off+i] = b[(len - 1 - i) + off];
			b[(len - 1 - i) + off] = tmp;
		}
	}

	/**
	 * Writes into sb from offset and returns how many bytes it wrote. The caller must size sb for
	 * the digits, commas, sign and padding.
	 */
	public static final int formatAsciiInteger(byte[] sb,long n,int offset,int length, int commas)
	{
		int count = 0;

		if (n != 0)
		{
			// how many times do we loop?
			int i = 1;
		    boolean negative = n<0;
		    long r = negative ? -n : n;
		    while (r>0) {
		      // spit out digit
		      sb[offset+count++] = (byte)('0' + r%10);
		      // divide by 10
		      r/=10;
		      // add commas, if we have enough digits and are using commas
		      if (commas != 0 && (r>0 && (i%3)==0 ))
		    	  sb[offset+count++] = ',';
		      i++;
		    } // end loop
			if (negative)
		    	sb[offset+count++] = '-';
		    // pad if necessary
			length -= count;
		    while (length-->0)
		    	sb[offset+count++] = '0';
		    // reverse
		    reverse(sb,offset,count);
		}
		else
		{
			sb[offset+count++] = '0';
		}
	    return count;
	}

	/**
   * Formats a decimal according to a stated precision
   * @param d the number to format
   * @param precision numbers beyond the decimal
   * @return string version of the number
   */
  private static final String formatDecimal(final StringBuffer sb, final double d, final int precision) {
	  return formatDecimal(sb, d, precision, 0.01);
  }

	public static final int formatAsciiDecimal(byte[] sb, double d,
			int precision,int offset,int length,int commas) {
		int count = 0;
		long number = 0;

		// The sign goes in first, so the integer part is formatted from its magnitude, and length
		// applies only to that integer part.
		if (d<0.0)
		{
			sb[offset+count++] = '-';
			number = (long)(-d);
		}
		else
		{
			number = (long)(d);
		}

		count += formatAsciiInteger(sb,number,offset+count,length,commas);

		if (precision >0)
		{
			sb[offset+count++] = '.';

		    d = d < 0 ? -d : d;
		    d -= (long)d; // subtract off the integer portion
		    for (int i=0; i<precision; i++)
		    {
		      d *= 10.0;
		      long a = (int)d;
		      d -= a;
		      // handle rounding if it is last number
		      if ((i+1)>=precision && ((long)(d*=10.0))>=5)
		      {
		        // add one (with carry?)
		    	if (a>=9)
		    	{
		    		int j = 0;

		    		// A carry propagates leftwards past '.' and ',' and turns each 9 it meets into
		    		// 0, stopping at the sign or the start.
		    		for (j = count-1; j >= 0 && sb[offset+j] != '-'; j--)
		    		{
		    			byte c = sb[offset+j];
		    			if (c != '.' && c != ',')
		    			{
		    				if ((c - '0') < 9)
		    				{
		    					sb[offset+j]++;
		    					break;
		    				}
		    				else
		    				{
		    					sb[offset+j] = '0';
		    				}
		    			}
		    		}
		    		// If the carry runs off the leftmost digit, the digits shift right by one and
		    		// a leading '1' goes in. For 9.96 at precision 1 this gives "10.0".
		    		if (j < 0 || sb[offset+j] == '-')
		    		{
		    			System.arraycopy(sb,offset+j+1,sb,offset+j+2,count-j-1);
		    			sb[offset+j+1] = '1';
		    			count++;
		    		}
			        sb[offset+count++] = '0';
			     }
		    	else
		    	{
		    		sb[offset+count++] = (byte)('0' + (a+1));
		    	}
		      }
		      else
		      {
		   	    sb[offset+count++] = (byte)('0' + a);
		      }
		    }
		}
		return count;
	}

/**
 * Formats a decimal according to a stated precision
 * @param d the number to format
 * @param precision numbers beyond the decimal
 * @param tickIncrement value of the next smallest tick
 * @return string version of the number
 */
  private static final String formatDecimal(final StringBuffer sb, double d, final int precision, final double tickIncrement) {
    // This is an exact comparison: any other increment, even one close to 0.01, takes the
    // tick-fraction branch.
    final boolean fullTicks = tickIncrement == 0.01;
    // we will cut off the decimal.
    // format the integer, but don't pad the left side
    final long i = (long) d;
    // the integer part of values between -1 and 0 carries no sign
    if (d < 0 && i == 0)
      sb.append("-");
    formatInteger(sb,i);
    // smallest ticks are formatted as a plain decimal
    if (fullTicks) {
      if (precision>0) {
        sb.append(".");
        d = d < 0 ? -d : d;
        d -= (long)d; // subtract off the integer portion
        for (int p=0; p<precision; p++) {
          d *= 10.0;
          final long a = (int)d;
          d -= a;
          // handle rounding if it is last number
          if ((p+1)>=precision && ((long)(d*=10.0))>=5) {
            // add one (with carry?)
			if (a>=9) {
			  int j = 0;
			  for (j=sb.length()-1; j>=0 && sb.charAt(j)!='-'; j--)
			    if (sb.charAt(j)=='.' || sb.charAt(j)==',')
			      continue;
			    else
			      if ((sb.charAt(j)-'0')<9) {
			        sb.setCharAt(j,(char)(sb.charAt(j)+1));
			        break;
			      } else
			        sb.setCharAt(j,'0');
			  if (j<0 || sb.charAt(j)=='-')
			    sb.insert(j+1,"1");
			  sb.append("0");
			} else
			  sb.append(a+1);
          } else
            sb.append(a);
        }
      } // end precision
    } else {
      // In this branch precision only switches the fraction on. The value is whole ticks, two
      // digits wide, plus a mark for the leftover quarter. With tickIncrement 1/32, 101.515625
      // gives "101-16+".
      if (precision>0) {
        // non-smallest ticks suffix half or quarter, ie: .01  01- 01½ 01¼
        sb.append("-");
        // just grab the last value
        d = Math.abs(d - (int) d); // remove anything before revelant decimal
        final int whole = (int) (d / tickIncrement);
        // based on guaranteed precision, pad with 0 as needed
        if (whole<10)
          sb.append("0");
        // append the count of the full ticks.
        sb.append(whole);
        // handle partial ticks, ie what is left over from above
        d -= (whole*tickIncrement); // remove previous
        d = d / tickIncrement; // divide by smalpart increment
        // The thresholds sit just below 0.75, 0.5 and 0.25 so that floating error on exact
        // quarters still picks the right mark.
        if (d>= 0.74) {
          sb.append("¾");
        } else
     	 if (d>= 0.49) {
            sb.append("+");
         } else
     	  if (d>= 0.24) {
            sb.append("¼");
          }
     	 else
            sb.append(" ");
      }
    }
    return sb.toString().intern();
  }

  /**
   * Formats an integer with comma separators, padded with zeros to the given length.
   * @param d integer to format
   * @param length minimum length of the result
   * @return formated string
   */
  public static final String formatInteger(final int d, final int length) {
    return formatInteger(getStringBuffer(),d,length);
  }

    /**
   * Formats an integer with comma separators.
   * @param d integer to format
   * @return formated string
   */
  public static final String formatInteger(final int d) { return formatInteger(getStringBuffer(),d,0); }

  public static final String formatDecimal(final double d, final int precision, final double tickIncrement) {
    return formatDecimal(getStringBuffer(),d,precision, tickIncrement);
  }

  /**
   * Formats a decimal according to a stated precision
   * @param d the number to format
   * @param precision numbers beyond the decimal
   * @return string version of the number
   */
  public static final String formatDecimal(final double d, final int precision) {
    return formatDecimal(getStringBuffer(),d,precision);
  }

}
