/*
 * Fits and evaluates a hidden-state volatility model on a return series r. In the model, kbar
 * components each hold one state from frequencyStates, a pair of volatility multiplier and mean
 * contribution, and may switch state at each step. Public entry points dispatch to a native
 * library when it loaded and the static flags allow, and otherwise to the Java code below. The
 * Java code gets the likelihood from an exact filter over every component combination
 * (javaLogLikelihood) or from a particle filter (javaLogLikelihoodSIM). javaOptimize searches
 * parameters with a multithreaded evolutionary loop that scores cases through CalcCasesMT and
 * ranks them with SortCases.
 */
package com.altemex.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

public class MSM {
	private static final class XORShiftRandom extends Random {
		private long seed = System.nanoTime();

		public XORShiftRandom() {
		}

		/**
		 * Xorshift step on the 64-bit state with shifts 21, 35 and 4, returning the low nbits
		 * bits; nextDouble, nextInt and nextGaussian of Random all draw through this method.
		 */
		@Override
		protected int next(int nbits) {
			// N.B. Not thread-safe!
			long x = this.seed;
			x ^= (x << 21);
			x ^= (x >>> 35);
			x ^= (x << 4);
			this.seed = x;
			x &= ((1L << nbits) - 1);
			return (int) x;
		}
	}

	/**
	 * Global settings read at each call: useMean adds the mean states and parameter mu, useNative
	 * allows the native path, and useParticleFilter picks the sampling likelihood; particles is
	 * its particle count B.
	 */
	private static boolean useMean = false;

	private static boolean useNative = true;
	private static boolean useParticleFilter = false;
	private static int particles = 500;
	public static final int getParticles() {
		return particles;
	}
	public static final void setParticles(int particles) {
		MSM.particles = particles;
	}

	private static boolean libLoaded = false;

	static {
		// A CUDA runtime load failure under either name is only reported; whether the MSM library
		// loads decides libLoaded.
		try {
			System.loadLibrary("cudart");
		} catch (Throwable t) {
			try {
				System.loadLibrary("cudart64_32_7");
			} catch(Throwable t1) {
				System.err.println("No CUDA, it's ok we'll keep going");
			}
		}
		try {
			System.loadLibrary("MSM");
			libLoaded = true;
			System.err.println("Using native library MSM");
		} catch (Throwable e) {
			libLoaded = false;
			System.err.println("Using java implementation of MSM");
			e.printStackTrace();
		}
	}

	public static boolean useParticleFilter() {
		return useParticleFilter;
	}

	public static void useParticleFilter(boolean useParticleFilter) {
		MSM.useParticleFilter = useParticleFilter;
	}

	public static boolean useMean() {
		return useMean;
	}

	public static void useMean(boolean useMean) {
		MSM.useMean = useMean;
	}

	public static void useNative(boolean useNative) {
		MSM.useNative = useNative;
	}

	public static Case newCase(double mzero, double mu, double sigma,
			double beta, double gammakbar, double lnl) {
		return new CaseImpl(mzero, mu, sigma, beta, gammakbar, lnl);
	}

	private static class CaseImpl implements Case {
		double mZero;
		double sigma;
		double beta;
		double gammaKBar;
		double lnL;
		double mu;

		CaseImpl(double mZero, double mu, double sigma, double beta,
				double gammakbar, double lnl) {
			this.mZero = mZero;
			this.mu = mu;
			this.sigma = sigma;
			this.beta = beta;
			this.gammaKBar = gammakbar;
			this.lnL = lnl;
		}

		@Override
		public double getBeta() {
			return beta;
		}

		@Override
		public double getGammaKBar() {
			return gammaKBar;
		}

		@Override
		public double getLnL() {
			return lnL;
		}

		@Override
		public double getMZero() {
			return mZero;
		}

		@Override
		public double getSigma() {
			return sigma;
		}


		/**
		 * Only CaseImpl is writable; CalcCases casts to it to store a computed likelihood, which
		 * is why GenCases and DupCase always build CaseImpl copies.
		 */
		public void setLnL(double lnL) {
			this.lnL = lnL;
		}

		@Override
		public double getMu() {
			return mu;
		}

		@Override
		public String toString() {
			return new StringBuilder().append(mZero).append("\t").append(mu).append("\t").append(sigma)
					.append("\t").append(beta).append("\t").append(gammaKBar)
					.append("\t").append(lnL).toString();
		}

	}

	public static interface StatusListener {
		/**
		 * @return true to stop generations
		 */
		boolean status(int generation, Case best);
	}

	/**
	 * Parameter set plus its log-likelihood; an lnL of exactly 0 marks a case not yet evaluated.
	 */
	public static interface Case {
		double getMZero();

		double getSigma();

		double getBeta();

		double getGammaKBar();

		double getLnL();

		double getMu();
	}

	/**
	 * The native call gets the particle count only when the particle filter is on and 0 otherwise;
	 * the Java path reads the flags itself.
	 */
	public static Case optimize(Case base, int kbar, int N, int G, int S,
			double[] r, StatusListener l) throws InterruptedException {
		if (useNative && libLoaded) {
			if (useParticleFilter) {
				return nativeOptimize(base, kbar, N, G, S, r, l, getParticles());
			} else {
				return nativeOptimize(base, kbar, N, G, S, r, l, 0);
			}
		} else {
			return javaOptimize(base, kbar, N, G, S, r, l);
		}
	}

	public static double logLikelihood(int kbar, double[] r, double mzero,
			double sigma, double beta, double gammakbar) {
		return logLikelihood(kbar, r, mzero, 0, sigma, beta, gammakbar);
	}

	/**
	 * The native branch always uses the exact likelihood and ignores mu, while the Java branch
	 * always runs the particle filter, whatever useParticleFilter says.
	 */
	public static double logLikelihoodSIM(int kbar, double[] r, double mzero,
			double mu, double sigma, double beta, double gammakbar) {
		if (useNative && libLoaded) {
			System.err.println("No native particle filter exists yet, using closed-form likelihood");
			return nativeLogLikelihood(kbar, r, mzero, sigma, beta, gammakbar);
		} else {
			return javaLogLikelihoodSIM(kbar, r, mzero, mu, sigma, beta,
					gammakbar, getParticles());
		}
	}

	public static double logLikelihood(int kbar, double[] r, double mzero, double mu,
			double sigma, double beta, double gammakbar) {
		// The native methods take no mu, so a nonzero mu with useMean forces the Java path.
		if (useNative && libLoaded && !(useMean && mu != 0)) {
			if (useParticleFilter) {
				return nativeLogLikelihoodSIM(kbar, r, mzero, sigma, beta, gammakbar, getParticles());
			} else {
				return nativeLogLikelihood(kbar, r, mzero, sigma, beta, gammakbar);
			}
		} else {
			if (useParticleFilter) {
				return javaLogLikelihoodSIM(kbar, r, mzero, mu, sigma, beta,
						gammakbar, getParticles());
			} else {
				return javaLogLikelihood(kbar, r, mzero, mu, sigma, beta, gammakbar);
			}
		}
	}

	public static double[] simulate(int kbar, double mzero, double sigma,
			double beta, double gammakbar, int N) {
		return simulate(kbar, mzero, 0, sigma, beta, gammakbar, N);
	}
	public static double[] simulate(int kbar, double mzero, double mu, double sigma,
			double beta, double gammakbar, int N) {
		if (useNative && libLoaded && !(useMean && mu != 0)) {
			return nativeSimulate(kbar, mzero, sigma, beta, gammakbar, N);
		} else {
			return javaSimulate(kbar, mzero, mu, sigma, beta, gammakbar, N);
		}
	}

	/**
	 * Elitist search over N cases for G generations with block size S; the listener sees the
	 * current best entry itself, while the result is a copy.
	 */
	private static Case javaOptimize(Case base, int kbar, int N, int G, int S,
			double[] r, StatusListener l) throws InterruptedException {
		boolean stop = false;
		Case[] cases = GenCases(kbar, 0, base, r, N, null, 0);
		CalcCasesMT(kbar, r, N, cases, 0);
		SortCases(cases, 0, N - 1);
		if (l != null) {
			stop = l.status(0, cases[N - 1]);
		}

		for (int g = 1; g <= G && !stop; g++) {
			for (int i = 0; i < N / S; i++) {
				// Each of the N/S best cases (at the top of the sorted array) seeds block i of S
				// slots; the block's first slot is an exact copy that keeps its lnL, so it is not
				// re-evaluated. Example N=10, S=3: three blocks fill slots 0..8, and slot 9 keeps
				// its previous case.
				Case realCase = DupCase(cases[N - N / S + i]);
				GenCases(kbar, g, realCase, r, S, cases, S * i);
			}
			CalcCasesMT(kbar, r, N, cases, 0);
			SortCases(cases, 0, N - 1);
			if (l != null) {
				stop = l.status(g, cases[N - 1]);
			}
		}
		Case ans = DupCase(cases[N - 1]);
		for (int i = 0; i < N; i++) {
			cases[i] = null;
		}
		cases = null;
		return ans;
	}

	/**
	 * Each row is {volatility multiplier, mean contribution}; the multipliers mzero and 2-mzero
	 * average to 1. With useMean the three mean signs give six states instead of two.
	 */
	private static double[][] frequencyStates(double mzero) {
		if (useMean) {
			return new double[][] { //
			new double[] { mzero, 1.0 },//
					new double[] { 2.0 - mzero, 1.0 },//
					new double[] { mzero, -1.0 },//
					new double[] { 2.0 - mzero, -1.0 },//
					new double[] { mzero, 0.0 },//
					new double[] { 2.0 - mzero, 0.0 } };
		} else {
			return new double[][] { //
			new double[] { mzero, 0.0 },//
					new double[] { 2.0 - mzero, 0.0 } };
		}
	}

	/**
	 * Particle-filter likelihood: each of B particles holds kbar references into m, and each row
	 * of P holds the particle weights.
	 */
	private static double javaLogLikelihoodSIM(int kbar, double[] r,
			double mzero, double mu, double sigma, double beta, double gammakbar, final int B) {
		double l = 0.0;
		final double[][] m = frequencyStates(mzero);
		Random rand = new XORShiftRandom();
		// gamma1 is chosen so that the top component's switching probability comes out as
		// gammakbar. Example kbar=3, beta=2, gammakbar=0.75: gamma1=1-0.25^0.25≈0.293, gamma2=0.5,
		// gamma3=0.75.
		final double gamma1 = 1.0 - Math.pow(1.0 - gammakbar,
				1.0 / Math.pow(beta, kbar - 1.0));
		final double[] gammak = new double[kbar];

		double[][][] M = new double[B][kbar][];
		double[][][] M2 = new double[B][kbar][];
		double[] P = new double[B];
		double[] cP = new double[B];
		double[] p = new double[B];
		
		for (int b = 0; b < B; b++) {
			for (int k = 0; k < kbar; k++) {
				M[b][k] = m[rand.nextInt(m.length)];
			}
			P[b] = 1.0/(B);
		}
		for (int k = 1; k <= kbar; k++) {
			gammak[k - 1] = 1.0 - Math.pow(1.0 - gamma1, Math.pow(beta, k - 1.0));
		}

		// for each return in time series
		for (int t = 0; t < r.length; t++) {
			// d/e is the weighted mean density of this step, and its log is added to l. With zero
			// particles both stay 0, so l becomes NaN.
			double d = 0.0;
			double e = 0.0;
			// for each particle
							
			for (int b = 0; b < B; b++) {
				// predict states
				// for each time-scale k
				for (int k = 0; k < kbar; k++) {
					// A switch redraws uniformly from all states, so the component can land on its
					// current state again.
					if(rand.nextDouble() <= gammak[k]) {
						M[b][k] = m[rand.nextInt(m.length)];
					}
				}
			}
			double squares = 0.0;
			double sum_p_f = 0.0;
			// update based on each particle's likelihood
			for (int b = 0; b < B; b++) {
				p[b] = prob(r[t], sigma, M[b], mu);
				sum_p_f += P[b] * p[b];
				d += p[b] * P[b];
				e += P[b];
				squares += P[b] * P[b];
			}
			// update probabilities
			double totP = 0.0;
			for(int b = 0; b < B; b++) {
				// sum_p_f equals d, so the new weights sum to 1 and cP holds their running
				// cumulative sum for resampling.
				P[b] = P[b]*p[b]/sum_p_f;
				totP += P[b];
				cP[b] = totP;
			}
			l += Math.log(d / e);

			// resample if scheduled
			if (1.0 / squares < B/10) {
			// Multinomial resampling runs when the effective size 1/Σ P² of the weights carried
			// into this step falls below B/10 (integer division, 50 for 500 particles). Each draw
			// takes the first index whose cumulative weight reaches the dice value, and all
			// weights are then reset to 1/B.
			for(int b = 0; b < B; b++) {
				double dice = rand.nextDouble();
				int q = 0;
				while(dice > cP[q]) 
					q++;
				for(int k = 0; k < kbar; k++) {
					M2[b][k] = M[q][k];
				}
				P[b] = 1.0/(B);
			}
				// The arrays are swapped so the old particle set becomes scratch space for the
				// next resampling; the rows copied are references into m, which is never modified.
				double[][][] _M = M;
				M = M2;
				M2 = _M;
			}

		}
		return l;
	}

	/**
	 * Exact forward filter over all m.length^kbar combinations, for example 2^3=8 states, or
	 * 6^3=216 with useMean. state is a 1×d row of probabilities, and onetranspose is a d×1 column
	 * of ones used to sum a row.
	 */
	private static double javaLogLikelihood(int kbar, double[] r, double mzero,
			double mu, double sigma, double beta, double gammakbar) {
		double[][] m = frequencyStates(mzero);
		double l = 0.0;
		double[][][] c = combinations(m, kbar);
		double[][] state = new double[1][c.length];
		double[][] A = transitionMatrix(m, c, gammakbar, beta, kbar);
		double[][] onetranspose = new double[c.length][1];
		// init states uniformly
		int i;
		for (i = 0; i < c.length; i++) {
			onetranspose[i][0] = 1.0;
		}
		for (i = 0; i < state[0].length; i++) {
			state[0][i] = 1.0 / c.length;
		}
		double[][] omega_ = null;
		double[][] stateA = null;
		double[][] denominator = null;
		double[][] numerator = null;

		// for each return in time series
		for (int t = 0; t < r.length; t++) {
			// predict states
			omega_ = omega(r[t], sigma, c, mu, omega_);
			// Predicts the state distribution one step ahead through the transition matrix.
			stateA = Matrix.product(state, A, stateA);

			// The step's likelihood is the density of r[t] averaged over the predicted state
			// probabilities.
			l += Math.log(Matrix.dotproduct(omega_, stateA));

			numerator = Matrix.hadamard(omega_, stateA, numerator);
			denominator = Matrix.product(numerator, onetranspose, denominator);
			// Bayes update: the density-weighted prediction, normalised by its sum, becomes the
			// next step's prior.
			state = Matrix.divide(numerator, denominator[0][0], state);

		}
		omega_ = null;
		stateA = null;
		denominator = null;
		numerator = null;
		m = null;
		c = null;
		state = null;
		A = null;
		onetranspose = null;
		return l;
	}

	/**
	 * Draws N returns. Components start deterministically at m[k % m.length], so with two states
	 * k=1 takes 2-mzero and k=2 takes mzero.
	 */
	private static double[] javaSimulate(int kbar, double mzero, double mu, double sigma,
			double beta, double gammakbar, int N) {
		Random rand = new XORShiftRandom();
		final double gamma1 = 1.0 - Math.pow(1.0 - gammakbar,
				1.0 / Math.pow(beta, kbar - 1.0));
		double[] r = new double[N];
		double[][] m = frequencyStates(mzero);
		// initialize volatility state
		double[][][] M = new double[1][kbar][m[0].length];
		double[][] gammak = new double[kbar][1];
		for (int k = 1; k <= kbar; k++) {
			M[0][k - 1][0] = m[k % m.length][0];
			M[0][k - 1][1] = m[k % m.length][1];
			gammak[k - 1][0] = 1.0 - Math.pow(1.0 - gamma1, Math.pow(beta, k - 1.0));
		}
		// predict state and return
		// for each return in time series
		for (int i = 0; i < N; i++) {
			// predict states
			// for each time-scale k
			double myvol = 1.0;
			double mymu = 0.0;
			for (int k = 1; k <= kbar; k++) {
				if (rand.nextDouble() <= gammak[k-1][0]) {
					M[0][k - 1] = m[rand.nextInt(m.length)];
				}
				myvol *= M[0][k - 1][0];
				mymu += M[0][k - 1][1];
			}
			// The mean is mu times the summed mean contributions, and the standard deviation is
			// sigma times the square root of the product of the multipliers.
			r[i] = mu*mymu + sigma * Math.sqrt(myvol) * rand.nextGaussian();
		}
		M = null;
		m = null;
		gammak = null;
		return r;
	}

	private static native Case nativeOptimize(Case base, int kbar, int N,
			int G, int S, double[] r, StatusListener l, int particles);

	private static native double nativeLogLikelihood(int kbar, double[] r,
			double mzero, double sigma, double beta, double gammakbar);
	
	private static native double nativeLogLikelihoodSIM(int kbar, double[] r,
			double mzero, double sigma, double beta, double gammakbar, int particles);


	private static native double[] nativeSimulate(int kbar, double mzero,
			double sigma, double beta, double gammakbar, int N);

	public static void main(String[] args) throws IOException,
			InterruptedException {
		// Prints the zero-mean density for one fixed return, scale and a single multiplier of 1.0.
		System.out.println(prob(-0.15791850000000002, 0.17918770148194418, new double[] { 1.0 }));
	}

	private static final double phi(double x) {
		return exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
	}

	/**
	 * phi, gaussian pdf with mean mu and standard deviation sigma
	 */
	private static final double phi(double x, double mu, double sigma) {
		return phi((x - mu) / sigma) / sigma;
	}
	public static double exp(double val) {
		return Math.exp(val);
	}
	
	/**
	 * Normal density with mean mu and standard deviation sigma.
	 */
	private static double pdf(final double x, double mu, double sigma) {
		return exp(-(x-mu)*(x-mu)/(2*sigma*sigma))/sigma/SQRT_2_PI;
	}
	private static final double SQRT_2_PI = Math.sqrt(Math.PI * 2);

	private static double prob(double r, double sigma, double[] c) {
		double M = 1.0;
		for (int j = 0; j < c.length; j++) {
			M *= c[j];
		}
		sigma *= Math.sqrt(M);
		final double p = pdf(r, 0, sigma);
		return p;
	}

	/**
	 * Example: states (1.4, 1) and (0.6, -1) give M=0.84 and MU=0, so the density has mean 0 and
	 * standard deviation sigma·0.917.
	 */
	private static double prob(double r, double sigma, double[][] c, double mu) {
		double M = 1.0;
		double MU = 0.0;
		for (int j = 0; j < c.length; j++) {
			M *= c[j][0];
			MU += c[j][1];
		}
		return pdf(r, mu*MU, sigma * Math.sqrt(M));
	}

	/**
	 * for convenience really
	 */
	private static double[][] omega(double r, double sigma, double[][][] c, double mu,
			double[][] ans) {
		// Passing the previous result reuses its array, so the caller must keep c.length columns.
		// Each entry is the density of r under one combination.
		ans = ans == null ? new double[1][c.length] : ans;
		for (int i = 0; i < ans[0].length; i++) {
			double M = 1.0;
			double MU = 0.0;
			for (int j = 0; j < c[0].length; j++) {
				M *= c[i][j][0];
				MU += c[i][j][1];
			}
			ans[0][i] = pdf(r, mu*MU, sigma * Math.sqrt(M));
		}
		return ans;
	}

	/**
	 * @param x
	 *            - location of storing combinations
	 * @param n
	 *            - location of starting index
	 * @param p
	 *            - working array
	 * @param m
	 *            - list containing locations of possible states
	 * @param k
	 *            - working index
	 * @param kbar
	 *            - the number of volatility components
	 */
	private static void comb(double[][][] x, int[] n, double[][] p,
			final double[][] m, int k, final int kbar) {
		// Fills slot k with each state in turn and recurses to the next slot; at the last slot it
		// copies all of p into row n[0], which it then advances. The last component varies
		// fastest: with two states and kbar=2 the rows are (s0,s0), (s0,s1), (s1,s0), (s1,s1).
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < p[k].length; j++) {
				p[k][j] = m[i][j];
			}
			if (k + 1 >= kbar) {
				int r = n[0]++;
				for (int j = 0; j < x[0].length; j++) {
					for (int l = 0; l < p[j].length; l++) {
						x[r][j][l] = p[j][l];
					}
				}
			} else {
				comb(x, n, p, m, k + 1, kbar);
			}
		}
	}

	/**
	 * returns every kbar-length combination of the states in m
	 */
	private static double[][][] combinations(final double[][] m, final int kbar) {
		final int[] j = new int[1];
		// The combination count grows as m.length^kbar, and the transition matrix as its square.
		final int d = (int) Math.pow(m.length, kbar);
		final double[][] p = new double[kbar][m[0].length];
		final double[][][] combinations = new double[d][kbar][m[0].length];
		comb(combinations, j, p, m, 0, kbar);
		return combinations;
	}

	private static double tm(double[][][] m, int i, int j, double gammakbar,
			double b, int kbar, double P, double gamma1) {
		double x = 1.0;
		for (int k = 1; k <= kbar; k++) {
			final double gammak = k == kbar ? gammakbar : k == 1 ? gamma1
					: 1.0 - Math.pow(1.0 - gamma1, Math.pow(b, k - 1.0));
			// Each component either stays (1-gammak) or redraws uniformly, which can pick the same
			// state (gammak·P). Example with two states and gammak=0.5: staying gives 0.75,
			// changing gives 0.25, so each row sums to 1.
			x *= (Arrays.equals(m[i][k - 1], m[j][k - 1]) ? 1 - gammak : 0.0)
					+ gammak * P;
		}
		return x;
	}

	private static double[][] transitionMatrix(double[][] m,
			double[][][] c, double gamma, double b, int kbar) {
		final int d = (int) Math.pow(m.length, kbar);
		final double[][] ans = new double[d][d];
		// Same gamma1 as in the simulators; tm uses gammakbar directly at k==kbar, which is also
		// the case when kbar is 1.
		final double gamma1 = 1.0 - Math.pow(1.0 - gamma,
				1.0 / Math.pow(b, kbar - 1.0));
		for (int i = 0; i < d; i++) {
			for (int j = 0; j < d; j++) {
				ans[i][j] = tm(c, i, j, gamma, b, kbar, 1.0 / (m.length),
						gamma1);
			}
		}
		return ans;
	}

	/**
	 * True with probability chance, drawn from Math.random, which is shared by the whole program.
	 */
	private static boolean dice(double chance) {
		if (Math.random() < chance) {
			return true;
		}
		return false;
	}

	private static double rbetween(double a, double b) {
		return Math.random() * (b - a) + a;
	}

	/**
	 * Generation 0 draws every parameter uniformly. Later generations perturb each parameter with
	 * probability 0.5 and clamp the result. lnL 0 marks the new case for evaluation.
	 */
	private static Case GenCase(int kbar, int generation, Case base, double[] r) {
		double mzero;
		double mu;
		double sigma;
		double beta;
		double gammakbar;
		double lnL;
		double scale = 1;
		if (generation == 0) {
			mu = useMean ? rbetween(-2,2) : 0;
			mzero = rbetween(1.001, 1.999);
			sigma = rbetween(0.0, 5.0);
			beta = rbetween(0.0, 20.0);
			gammakbar = rbetween(0.0, 1.0);
		} else {
			// Steps shrink as 1/sqrt(generation-1). Example: generation 5 gives scale 2, so an
			// mzero step lies within ±0.25.
			scale = generation > 1 ? Math.sqrt(generation - 1.0) : 1;
			if (dice(0.50)) {
				mzero = base.getMZero() + rbetween(-0.5, 0.5) / scale;
				mzero = Math.min(1.999, Math.max(1.001, mzero));
			} else {
				mzero = base.getMZero();
			}
			if (dice(0.50)) {
				sigma = base.getSigma() + rbetween(-0.5, 0.5) / scale;
				sigma = Math.min(100.0, Math.max(0.0, sigma));
			} else {
				sigma = base.getSigma();
			}
			if (dice(0.50)) {
				beta = base.getBeta() + rbetween(-5.0, 5.0) / scale;
				beta = Math.min(1000.0, Math.max(0.0, beta));
			} else {
				beta = base.getBeta();
			}
			if (dice(0.50)) {
				gammakbar = base.getGammaKBar() + rbetween(-0.5, 0.5) / scale;
				gammakbar = Math.min(1.0, Math.max(0.0, gammakbar));
			} else {
				gammakbar = base.getGammaKBar();
			}
			if(useMean && dice(0.5)) {
				mu = base.getMu() + rbetween(-0.5, 0.5)/scale;
				// TODO bounds?
			} else {
				mu = base.getMu();
			}
		}
		lnL = 0.0;
		return new CaseImpl(mzero, mu, sigma, beta, gammakbar, lnL);
	}

	private static class CalcCases implements Runnable {
		final int kbar;
		final double[] r;
		final int n;
		final Case[] cases;
		final int s;

		CalcCases(int kbar, double[] r, int n, Case[] cases, int s) {
			this.kbar = kbar;
			this.r = r;
			this.n = n;
			this.cases = cases;
			this.s = s;
		}

		@Override
		public void run() {
			CalcCases(kbar, r, n, cases, s);
		}
	}

	private static void CalcCasesMT(int kbar, double[] r, int n, Case[] cases,
			int s) throws InterruptedException {
		// One thread per processor. Each gets n/T cases, and the last also takes the remainder:
		// n=10 on 4 threads gives chunks 2, 2, 2, 4 starting at s, s+2, s+4, s+6. The method
		// returns only after every thread has joined.
		Thread[] t = new Thread[Runtime.getRuntime().availableProcessors()];
		for (int i = 0; i < t.length; i++) {
			CalcCases cs;
			t[i] = new Thread(cs = new CalcCases(kbar, r, n / t.length
					+ ((i + 1 == t.length) ? n % t.length : 0), cases, s + i
					* (n / t.length)), new StringBuilder().append(
					"MSM Optimize[").append(i).append("/").append(t.length)
					.append("]").toString());
			// Daemon threads do not keep the JVM alive if the caller is abandoned.
			t[i].setDaemon(true);
			t[i].setPriority(Thread.MIN_PRIORITY + 3);
			t[i].start();
		}
		for (int i = 0; i < t.length; i++) {
			t[i].join();
		}
	}

	private static void CalcCases(int kbar, double[] r, int n, Case[] cases,
			int s) {
		for (int i = s; i < s + n; i++) {
			// Only cases still marked 0 are computed, so duplicated elites keep their stored
			// score. A case whose true likelihood is exactly 0 would be recomputed each time.
			if (cases[i].getLnL() == 0) {
				if (useParticleFilter) {
					((CaseImpl) cases[i]).setLnL(javaLogLikelihoodSIM(kbar, r,
						cases[i].getMZero(), cases[i].getMu(), cases[i].getSigma(),
						cases[i].getBeta(), cases[i].getGammaKBar(), getParticles()));
				} else {
					((CaseImpl) cases[i]).setLnL(javaLogLikelihood(kbar, r,
							cases[i].getMZero(), cases[i].getMu(), cases[i].getSigma(),
							cases[i].getBeta(), cases[i].getGammaKBar()));
				}
			}
			if (i % 10 == 0) {
				Thread.yield();
			}
		}
	}

	private static Case DupCase(Case c) {
		return new CaseImpl(c.getMZero(), c.getMu(), c.getSigma(), c.getBeta(),
				c.getGammaKBar(), c.getLnL());
	}

	private static Case[] GenCases(int kbar, int generation, Case base,
			double[] r, int n, Case[] cases, int s) {
		// Clears the target range of an existing array, or allocates a new one when none is given.
		// A non-null base fills slot s, and its mutants fill the rest of the range.
		if (cases != null) {
			for (int i = s; i < s + n; i++) {
				if (cases[i] != null) {
					cases[i] = null;
				}
			}
		} else {
			cases = new Case[n];
		}
		if (base != null) {
			cases[s] = DupCase(base);
		}
		for (int i = s + (base == null ? 0 : 1); i < s + n; i++) {
			cases[i] = GenCase(kbar, generation, base, r);
		}
		return cases;
	}

	private static void swap(Case[] cases, int a, int b) {
		Case c = cases[a];
		cases[a] = cases[b];
		cases[b] = c;
	}

	/**
	 * Lomuto partition on lnL. Finite values at or below a finite pivot move left, and NaN or
	 * infinite values always move left, so after sorting they sit at the low end and the largest
	 * finite lnL ends at right.
	 */
	private static int PartCases(Case[] cases, int left, int right, int pivot) {
		Case pc = cases[pivot];
		swap(cases, pivot, right);
		int storeIndex = left;
		for (int i = left; i < right; i++) {
			if (!(Double.isNaN(cases[i].getLnL()) || Double
					.isInfinite(cases[i].getLnL()))) {
				if (!(Double.isNaN(pc.getLnL()) || Double.isInfinite(pc.getLnL()))
						&& cases[i].getLnL() <= pc.getLnL()) {
					swap(cases, i, storeIndex++);
				}
			} else if (!(Double.isNaN(pc.getLnL()) || Double.isInfinite(pc.getLnL()))) {
				swap(cases, i, storeIndex++);
			} else {
				swap(cases, i, storeIndex++);
			}
		}
		// Places the pivot between the two groups and returns its final index.
		swap(cases, storeIndex, right);
		return storeIndex;
	}

	/**
	 * Quicksort that uses the leftmost element as pivot, ordering by ascending lnL so the best
	 * case ends at index right.
	 */
	private static void SortCases(Case[] cases, int left, int right) {
		if (right > left) {
			int pivot = left;
			int pivotNew = PartCases(cases, left, right, pivot);
			SortCases(cases, left, pivotNew - 1);
			SortCases(cases, pivotNew + 1, right);
		}
	}
}
