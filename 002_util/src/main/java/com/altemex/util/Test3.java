/*
 * Reads a comma-separated file of outcomes, each an id followed by numbers or NULL, and groups
 * rows whose correlation with an already kept row exceeds 0.5. Each new row is compared with the
 * kept rows in map iteration order; the first match gains a count and the new row is dropped,
 * otherwise it is kept with count 1. Finally each kept row's count and values are printed.
 */
package com.altemex.util;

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
		
		/**
		 * Mean and sample standard deviation use only non-NULL values: for 1, 2, 3 the mean is 2,
		 * squared deviations sum to 2, divided by count - 1 gives 1, so sigma is 1.
		 */
		Outcome(final String ln) {
			final String[] s = ln.split(",");
			this.id = s[0];
			this.data = new Double[s.length-1];
			int myCount = 0;
			double myAverage = 0, mySigma = 0;
			for (int i=1; i<s.length; i++) {
				if ("NULL".equals(s[i])) {
					this.data[i-1] = null;
					
				} else {
					this.data[i-1] = Double.parseDouble(s[i]);
					myCount++;
					myAverage += this.data[i-1];
				}
			}
			this.count = myCount;
			this.average = myAverage / myCount;
			for (int i=0; i<this.data.length; i++) {
				if (this.data[i] != null) mySigma += (this.data[i] - this.average) * (this.data[i] - this.average);
			}
			mySigma /= count - 1;
			this.sigma = Math.pow(mySigma, 0.5);
		}
		
		/**
		 * Sums products of standardized values over positions where both rows have data and
		 * divides by that count less one, using each row's own mean and sigma; rows are indexed in
		 * step, so both need the same number of columns.
		 */
		public double correlation(final Outcome o) {
			double sum = 0;
			int cnt = 0;
			for (int i=0; i<this.data.length; i++) {
				if (this.data[i] != null && o.data[i] != null) {
					sum +=
						((this.data[i] - this.average)/this.sigma)
						*
						((o.data[i] - o.average)/o.sigma);
					cnt++;
				}
			}
			sum /= cnt - 1;
			return sum;
		}
		
		@Override
		public int hashCode() {
			return this.id.hashCode();
		}
		
		public boolean equals(final Outcome o) {
			return id.equals(o.id);
		}
		
		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer();
			for (final Double d: data) {
				sb.append(d);
				sb.append("\t");
			}
			// Removes the tab after the last value.
			sb.deleteCharAt(sb.length()-1);
			return sb.toString();
		}
	}
	
	public static void main(final String[] args) throws IOException {
		
		final Map<Outcome,Integer> outcomes = new HashMap<Outcome,Integer>();

		final File f = new File(args[0]);
		final BufferedReader br = new BufferedReader(new FileReader(f));
		// The first line is read and discarded, so the file's first row is never grouped.
		String ln = br.readLine();
		int cnt = 0;
		while ((ln = br.readLine()) != null) {
			Outcome o = new Outcome(ln);
			for (Outcome x: outcomes.keySet()) {
				int n = outcomes.get(x);
				double c = o.correlation(x); 
				if (c > .5) {
					outcomes.put(x, n+1);
					// Nulling o marks the row as absorbed so it is not added as a new key below.
					o = null;
					break;
				}
			}
			if (o != null) outcomes.put(o, 1);
			cnt++;
			System.out.println("Now " + outcomes.size() + "/" + cnt + " uniqueish outcomes.");
		}
		br.close();
		System.out.println("Read " + cnt + " outcomes.");
		for (Outcome x: outcomes.keySet()) {
			int n = outcomes.get(x);
			System.out.println(n + "\t" + x.toString());
		}
	}
}
