package com.telletro.prop.util;

/**
 * Small dense matrix operations on double[rows][columns]. Each method that returns a matrix
 * fills and returns out, or allocates it when out is null, so that inner loops can reuse it.
 */
public class Matrix {

	private Matrix() {
	}

	/**
	 * @return the matrix product a * b
	 */
	public static double[][] product(double[][] a, double[][] b, double[][] out) {
		if (out == null) {
			out = new double[a.length][b[0].length];
		}
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < b[0].length; j++) {
				double s = 0;
				for (int k = 0; k < b.length; k++) {
					s += a[i][k] * b[k][j];
				}
				out[i][j] = s;
			}
		}
		return out;
	}

	/**
	 * @return the sum of the element-wise products of a and b
	 */
	public static double dotproduct(double[][] a, double[][] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[i].length; j++) {
				s += a[i][j] * b[i][j];
			}
		}
		return s;
	}

	/**
	 * @return the element-wise product of a and b
	 */
	public static double[][] hadamard(double[][] a, double[][] b, double[][] out) {
		if (out == null) {
			out = new double[a.length][a[0].length];
		}
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[i].length; j++) {
				out[i][j] = a[i][j] * b[i][j];
			}
		}
		return out;
	}

	/**
	 * @return a with each element divided by s
	 */
	public static double[][] divide(double[][] a, double s, double[][] out) {
		if (out == null) {
			out = new double[a.length][a[0].length];
		}
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < a[i].length; j++) {
				out[i][j] = a[i][j] / s;
			}
		}
		return out;
	}

}
