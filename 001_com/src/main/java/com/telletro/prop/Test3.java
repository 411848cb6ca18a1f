/*
 * Reads the comma-separated file named by the first argument. Each row holds an id followed by
 * numbers or the word NULL. Each row becomes an Outcome holding its values, mean and sample
 * standard deviation. A row whose correlation with a row already in the map is above 0.5 only
 * raises that row's count. Otherwise the row is kept as a new entry with count 1. At the end, each
 * kept row is printed with its count.
 */
package com.telletro.prop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Test3 {
  private static class Outcome {
    private final String id;
    private final Double[] data;
    private final double average;
    private final int count;
    private final double sigma;
    
    Outcome(String ln) {
      // Column 0 is the id and the remaining columns are the values, so "a,1,NULL,3" gives data
      // [1.0, null, 3.0].
      String[] s = ln.split(",");
      id = s[0];
      data = new Double[s.length - 1];
      int myCount = 0;
      double myAverage = 0D;
      double mySigma = 0D;
      for (int i = 1; i < s.length; i++) {
        // Set the data.
        if ("NULL".equals(s[i])) {
          data[i - 1] = null;
        } else {
          data[i - 1] = Double.parseDouble(s[i]);
          ++myCount;
          myAverage += data[i-1];
        }
      }
      
      // find the average
      count = myCount;
      // For "a,1,NULL,3" this gives count 2 and an average of 2. NULL entries are skipped in both
      // the sum and the count.
      average = myAverage / (double)myCount;
      
      // Find the standard deviation.
      for (int i = 0; i < data.length; i++) {
        if (data[i] != null) {
          mySigma += ((data[i] - average) * (data[i] - average));
        }
      }
      // Divides by count - 1 for the sample deviation. The example above gives sqrt((1 + 1) / 1),
      // which is about 1.414.
      mySigma /= (double)(count - 1);
      sigma = Math.pow(mySigma, 0.5D);
    }

    public double correlation(Outcome o) {
      double sum = 0D;
      int cnt = 0;
      for (int i = 0; i < this.data.length; i++) {
        if ((this.data[i] != null) && (o.data[i] != null)) {
          // Each side is turned into a z-score with its own mean and deviation, but only positions
          // where both rows have a value are used.
          sum += (((this.data[i] - this.average) / sigma) * ((o.data[i] - o.average) / o.sigma));
          cnt++;
        }
      }
      // With fewer than two shared values the cnt - 1 divisor would be zero or less, so such pairs
      // count as uncorrelated.
      if (cnt < 2) {
        return 0D;
      }
      sum = sum / (double)(cnt - 1);
      return sum;
    }
    
    public int hashCode() {
      return this.id.hashCode();
    }
    
    public boolean equals(Outcome o) {
      return this.id.equals(o.id);
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer();
      for (Double d : data) {
        sb.append(d);
        sb.append("\t");
      }
      // Removes the trailing tab left after the last value.
      sb.deleteCharAt(sb.length() - 1);
      return sb.toString();
    }
  }
  
  public static void main(String[] args) throws IOException {
    Map<Outcome, Integer> outcomes = new HashMap<Outcome, Integer>();
    File f = new File(args[0]);
    BufferedReader br = new BufferedReader(new FileReader(f));      
    // The first line is read here and dropped, so parsing starts at the second line.
    String ln = br.readLine();
    int cnt = 0;
    while ((ln = br.readLine()) != null) {
      Outcome o = new Outcome(ln);
      
      // Keys are hashed by id, so the map's iteration order decides which stored row is tested
      // first, and the loop stops at the first one above 0.5.
      for (Outcome x : outcomes.keySet()) {
        int n = outcomes.get(x);
        double c = o.correlation(x);
        if (c > 0.5) {
          outcomes.put(x, n + 1); 
          o = null;
          break;
        }
      }
      if (o != null) {
        outcomes.put(o, 1);
      }
      cnt++;     
      System.out.println("Now " + outcomes.size() + "/" + cnt + " uniqueish outcomes.");
    }
    br.close();
    System.out.println("Read " + cnt + " outcomes.");
    
    // Print the number of outcomes and an outcome.
    for (Outcome x : outcomes.keySet()) {
      int n = outcomes.get(x);
      System.out.println(n + "\t" + x.toString());
    }
  }
}
