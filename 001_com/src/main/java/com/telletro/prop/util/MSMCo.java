package com.telletro.prop.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Calculates Mu, Sigma, and Markov Chain, Multifractal (MSM) Co-Efficients that
 * can be used to simulate and analyze variance of a security or spread.
 * 
 * 
 */
public class MSMCo {

	/**
	 * In the Java path this is called after generation 0 and after each later generation with the
	 * highest-lnL case. Returning true skips the remaining generations, and the best case so far
	 * is returned.
	 */
	public interface StatusListener {
		/**
		 * 
		 * @param generation
		 * @param best
		 * @return true to cancel processing
		 */
		public boolean status(int generation, Case best);
	}

	public interface Case {
		public double getMZero();

		public double getSigma();

		public double getBeta();

		public double getGammaKBar();

		public double getLnL();

		/**
		 * returns the average overall return
		 * 
		 * @return
		 */
		public double getMu();
	}

	/**
	 * These are process-wide switches read on every call, including by the worker threads.
	 * Changing them while an optimization runs mixes models within one population.
	 */
	private static boolean useMean = true;
	private static boolean useNative = true;

	private static class CaseImpl implements Case {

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

		public void setLnL(double lnL) {
			this.lnL = lnL;
		}

		CaseImpl(double mZero, double mu, double sigma, double beta,
				double gammakbar, double lnl) {
			super();
			this.mZero = mZero;
			this.mu = mu;
			this.sigma = sigma;
			this.beta = beta;
			this.gammaKBar = gammakbar;
			this.lnL = lnl;
		}

		@Override
		public double getMu() {
			return mu;
		}

		double mZero;

		double sigma;

		double beta;

		double gammaKBar;

		double lnL;
		double mu;

		public String toString() {
			return mZero + "\t" + mu + "\t" + sigma + "\t" + beta + "\t"
					+ gammaKBar + "\t" + lnL;
		}
		
	}

	public static boolean useMean() {
		return useMean;
	}

	/**
	 * If true (the default) then the MSM model will incorporate a mean into the
	 * model. Otherwise asset will be treated as a volatility spread.
	 * 
	 * @param useMean
	 */
	public static void useMean(boolean useMean) {
		MSMCo.useMean = useMean;
	}

	public static void useNative(boolean useNative) {
		MSMCo.useNative = useNative;
	}

	static {
		// check for cuda
		try {
			System.loadLibrary("cudart");
		} catch (Throwable t) {
			// not important
			System.err.println("No CUDA, it's ok we'll keep going");
		}
		// libLoaded is true only if this load succeeds. Every native path requires both it and
		// useNative.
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

	// no initializer here, so the value set by the static block above is kept
	private static boolean libLoaded;

	public static Case newCase(double mzero, double mu, double sigma, double beta,
			double gammakbar, double lnl) {
		return new CaseImpl(mzero, mu, sigma, beta, gammakbar, lnl);
	}


	/**
	 * 
	 * @param base
	 *            a case to optimize from. If null, a random case will be
	 *            generated from r. If non-null it will be compared to the
	 *            optimal case found for exact replication.
	 * @param kbar
	 *            number of components. Usual values are 2 - 8. Increasing kbar
	 *            increases the time taken to solve MSM exponentially, so
	 *            careful choice of kbar and is necessary if realtime solutions
	 *            are needed.
	 * @param N
	 *            pool size, or iteration size. This should be a multiple of 2
	 *            (eg. 100, 1000, 200). Larger pool sizes yield better results
	 *            when accompanied by a high number of generations, small pool
	 *            sizes run faster for the same number of generations. A
	 *            reasonablle starting value is 100, from there a larger N
	 *            should be positively correlated with a larger generation count.
	 * @param G
	 *            generational count. Usual values are 1 - 4. The number of
	 *            generations defines how much wider a mutated population will
	 *            become, so picking a size equal to the bandwidth of norms that
	 *            should be considered will help yield a better results, if it
	 *            is too small the replication may be to poor. For daily data a
	 *            generational size of 3 works well. Generational counts tend
	 *            correlate negatively to kbar, for kbar > 6 a low G value is
	 *            usually best.
	 * @param S
	 *            'survivor size' From a pool of population N, we find the best
	 *            M survivors and use them to create the a subsequent generation
	 *            of size N. For example, if N is 1000 and S is 10, the best 100
	 *            (1000/10) survivors will be preserved and will be used to
	 *            generate the next population. Usual values are 3 - 20. Best
	 *            case solutions usually require a high S value and moderate to
	 *            low G level.
	 * @param r
	 *            an array of returns that will be used to replicate
	 * @param l
	 *            a {@link StatusListener} for iteration progress updates. This
	 *            can be used to monitor the process as it runs. The listener
	 *            callback also allows for early termination of the optimization
	 *            routine.
	 * @return a "best case" solution to replicate the returns in r as best as
	 *         possible
	 * @throws InterruptedException
	 */
	public static Case optimize(Case base, int kbar, int N, int G, int S,
			double[] r, StatusListener l) throws InterruptedException {
		if (useNative && libLoaded) {
			return nativeOptimize(base, kbar, N, G, S, r, l);
		} else
			return javaOptimize(base, kbar, N, G, S, r, l);

	}

	/**
	 * Calculates the log likelihood of a series given MSM parameters (base is
	 * kept at 0 as is common in MSM)
	 * 
	 * @param kbar
	 *            number of components used in the LL calculation, if r[] was
	 *            optimized (ie.
	 *            {@link MSMCo#optimize(com.telletro.prop.util.MSMCo.Case, int, int, int, int, double[], com.telletro.prop.util.MSMCo.StatusListener)}
	 *            ) then kbar should be equal or otherwise the the LL
	 *            calculation is non-sensical
	 * @param r
	 *            the return series to calculate LL on
	 * @param mzero
	 *            the mzero parameter to calculate the LL over r
	 * @param sigma
	 *            the sigma parameter to calculate the LL over r
	 * @param beta
	 *            the beta parameter to calculate the LL over r
	 * @param gammakbar
	 *            the gammakbar parameter to calculate the LL over r
	 * @return the log-likelihood of a replication given parameters kbar, mzero,
	 *         sigma, beta, and gammakbar. The gammak values are derived
	 *         internally to this method from gammakBar
	 */
	public static double logLikelihood(int kbar, double[] r, double mzero, double sigma, double beta,
			double gammakbar) {
		return logLikelihood(kbar,r,mzero,0,sigma,beta,gammakbar);
	}
	/**
	 * Calculates the log likelihood of a series given MSM parameters (base is
	 * kept at 0 as is common in MSM)
	 * 
	 * @param kbar
	 *            number of components used in the LL calculation, if r[] was
	 *            optimized (ie.
	 *            {@link MSMCo#optimize(com.telletro.prop.util.MSMCo.Case, int, int, int, int, double[], com.telletro.prop.util.MSMCo.StatusListener)}
	 *            ) then kbar should be equal or otherwise the the LL
	 *            calculation is non-sensical
	 * @param r
	 *            the return series to calculate LL on
	 * @param mzero
	 *            the mzero parameter to calculate the LL over r
	 * @param mu
	 *            the mean that is applied to the MSM lnL component
	 * @param sigma
	 *            the sigma parameter to calculate the LL over r
	 * @param beta
	 *            the beta parameter to calculate the LL over r
	 * @param gammakbar
	 *            the gammakbar parameter to calculate the LL over r
	 * @return the log-likelihood of a replication given parameters kbar, mzero,
	 *         sigma, beta, and gammakbar. The gammak values are derived
	 *         internally to this method from gammakBar
	 */
	public static double logLikelihood(int kbar, double[] r, double mzero, double mu,double sigma, double beta,
			double gammakbar) {
		// The native routine takes no mean, so only mu == 0 can use it. Any other mu runs the Java
		// filter.
		if (useNative && libLoaded && mu == 0) {
			return nativeLogLikelihood(kbar, r, mzero, sigma, beta, gammakbar);
		} else {
			return javaLogLikelihood(kbar, r, mzero, mu,sigma, beta, gammakbar);
		}
	}

	
	/**
	 * simulates a return series with 0 mean and given characteristics
	 * @param kbar number of components to use
	 * @param mzero	the mzero parameter for the MSM
	 * @param sigma	the sigma parameter for the MSM
	 * @param beta the beta parameter for the MSM
	 * @param gammakbar the gammak bar for the MSM
	 * @param N the number of samples to generate
	 * @return a double array with N returns and an assumed 0 mean
	 */
	public static double[] simulate(int kbar, double mzero, double sigma, double beta,
			double gammakbar, int N) {
		return simulate(kbar,mzero,0,sigma,beta,gammakbar,N);
	}
	
	/**
	 * simulates a return series with the given mean and characteristics
	 * @param kbar number of components to use
	 * @param mzero	the mzero parameter for the MSM
	 * @param mu the mean value for the MSM
	 * @param sigma	the sigma parameter for the MSM
	 * @param beta the beta parameter for the MSM
	 * @param gammakbar the gammak bar for the MSM
	 * @param N the number of samples to generate
	 * @return a double array with N returns and the given mean
	 */
	public static double[] simulate(int kbar, double mzero,double mu, double sigma, double beta,
			double gammakbar, int N) {
		// The same mean rule as in logLikelihood applies: a nonzero mu always runs the Java
		// simulator.
		if (useNative && libLoaded && mu == 0) {
			return nativeSimulate(kbar, mzero,sigma, beta, gammakbar, N);
		}else {
			return javaSimulate(kbar, mzero,mu, sigma, beta, gammakbar, N);
		}
		
	}
	/**
	 * Cases are kept sorted by ascending lnL, so the best is at N-1 after every sort. Each
	 * generation the top N/S cases each refill a block of S slots with a copy of themselves plus
	 * S-1 mutations. With N=100 and S=5, survivors 80..99 fill blocks 0-4, 5-9, ... 95-99. If N is
	 * not a multiple of S, the last N%S slots keep their old cases.
	 */
	private static Case javaOptimize(Case base, int kbar, int N, int G, int S,
			double[] r, StatusListener l) throws InterruptedException {
		boolean stop = false;
		// generate the initial population, seeded with base if given
		Case[] cases = GenCases(kbar, 0, base, r, N, null, 0);

		// optimize
		CalcCasesMT(kbar, r, N, cases, 0);
		SortCases(cases, 0, N - 1);
		// post updates on generation 0
		if (l != null)
			stop = l.status(0, cases[N - 1]);

		for (int g = 1; g <= G && !stop; g++) {

			// evotimize by grabbing most optimal cases and mutating them.
			for (int i = 0; i < N / S; i++) {
				// Copy before GenCases nulls the block, because a survivor can lie inside its own
				// block. With N=100 and S=5, survivor 19 sits at 99, inside block 95-99.
				Case realCase = DupCase(cases[N - (N / S) + i]);
				GenCases(kbar, g, realCase, r, S, cases, S * i);
			}
			// Copies keep their lnL and are skipped by CalcCases, so only fresh mutations (lnL 0)
			// are evaluated.
			CalcCasesMT(kbar, r, N, cases, 0);
			SortCases(cases, 0, N - 1);
			if (l != null)
				stop = l.status(g, cases[N - 1]);
		}
		// snapshot result and cleanup
		Case ans = DupCase(cases[N - 1]);
		// dispose of cases
		for (int i = 0; i < N; i++) {
			cases[i] = null;
		}
		cases = null;
		return ans;

	}

	/**
	 * Each row is {volatility multiplier, mean sign}, and the multipliers mzero and 2 - mzero
	 * average to 1. There are 6 rows with a mean and 2 without. The model has rows^kbar states, so
	 * kbar 5 gives 7776 or 32.
	 */
	private static double[][] frequencyStates(double mzero) {
		// build our possible state possibility matrix
		double[][] m;
		if (useMean)
			m = new double[][] { { mzero, 1 }, { 2 - mzero, 1 }, { mzero, -1 },
					{ 2 - mzero, -1 }, { mzero, 0 }, { 2 - mzero, 0 } };
		else
			m = new double[][] { { mzero, 0 }, { 2 - mzero, 0 } };

		return m;
	}

	private static double javaLogLikelihood(int kbar, double[] r, double mzero,double mu,
			double sigma, double beta, double gammakbar) {

		double[][] m = frequencyStates(mzero);

		double l = 0;

		// build transition matrix
		double[][][] c = combinations(m, kbar);
		double[][] state = new double[1][c.length];
		// This matrix is states x states. For kbar 5 with a mean that is 7776^2, about 60 million
		// doubles (roughly 480 MB), so kbar drives memory as well as time.
		double[][] A = transitionMatrix(m, c, gammakbar, beta, kbar);
		double[][] onetranspose = new double[c.length][1];
		int i;
		for (i = 0; i < c.length; i++)
			onetranspose[i][0] = 1;

		// init state matrix as all equals
		for (i = 0; i < state[0].length; i++)
			state[0][i] = 1d / c.length;

		double[][] omega_ = null;
		double[][] stateA = null;
		double[][] denominator = null;
		double[][] numerator = null;
		// Each return is one filter step. The predicted state probabilities are weighted by each
		// state's density, the log of their sum is added to l, and the result is renormalised to
		// sum 1. A zero sum gives -Infinity for l and NaN states, and such cases sort to the
		// bottom. An empty r returns 0, which CalcCases reads as not yet computed.
		for (int t = 0; t < r.length; t++) {

			// build the conditional probability matrix for state t
			omega_ = omega(r[t], sigma, c, mu, omega_);

			// set state to the marginal probablity matrix based on previous
			// state and transition matrix
			stateA = Matrix.product(state, A, stateA);

			// accumulate the log likelihood for the current return
			l += Math.log(Matrix.dotproduct(omega_, stateA));

			// build numerator
			numerator = Matrix.hadamard(omega_, stateA, numerator);
			// build denominator
			denominator = Matrix.product(numerator, onetranspose, denominator);

			// update marginal State matrix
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

	private static double[] javaSimulate(int kbar, double mzero,double mu, double sigma, double beta,
			double gammakbar, int N) {

			Random rand = new Random(System.currentTimeMillis());
			// gamma1 is chosen so that the kbar-th switching probability equals gammakbar. For
			// gammakbar 0.5, beta 2 and kbar 3: gamma1 = 1 - 0.5^(1/4) ≈ 0.159, gamma2 ≈ 0.293 and
			// gamma3 = 0.5.
			double gamma1 = 1 - Math.pow(1 - gammakbar, 1 / Math.pow(beta, kbar - 1));
			double[] r = new double[N];
			double[][] m = frequencyStates(mzero);

			double[][][] M = new double[1][kbar][m[0].length];
			double[][] gammak = new double[kbar][1];
			for (int k = 1; k <= kbar; k++) {
				// Start values cycle through the rows of m rather than being drawn at random.
				M[0][k-1][0] = m[k%m.length][0];
				M[0][k-1][1] = m[k%m.length][1];
				gammak[k - 1][0] = 1 - Math.pow(1 - gamma1, Math.pow(beta, k - 1));
			}
			for (int i = 0; i < N; i++) {
				double myvol = 1;
				double mymu = 0;
				for (int k = 1; k <= kbar; k++) {
					// permute m
					if (rand.nextDouble() <= gammak[k - 1][0])
						M[0][k-1] = m[rand.nextInt(m.length)];
					
					// multiply up multipliers for vol
					myvol*=M[0][k-1][0];
					// sum up multipliers for mu
					mymu+=M[0][k-1][1];					
				}
				System.out.println(i+"\t"+(sigma*Math.sqrt(myvol))+"\t"+(mu*mymu)+"\t"+mu+"\t"+mymu);
				// The mean part is mu times the sum of signs. The scale is sigma times the square
				// root of the product of multipliers.
				r[i]=(mu*mymu)+(sigma*Math.sqrt(myvol)*rand.nextGaussian());
			}
			M=null;
			m=null;
			gammak=null;
		return r;
	}

	private static native Case nativeOptimize(Case base, int kbar, int N,
			int G, int S, double[] r, StatusListener l);

	private static native double nativeLogLikelihood(int kbar, double[] r,
			double mzero, double sigma, double beta, double gammakbar);

	private static native double[] nativeSimulate(int kbar, double mzero, double sigma, double beta,double gammakbar, int N);
	
	
	public static void main(String[] args) throws IOException,
			InterruptedException {
		BufferedReader br = new BufferedReader(new FileReader(new File(
				"../News/dm.txt")));
		String line;
		List<Double> f = new ArrayList<Double>();
		while ((line = br.readLine()) != null) {
			f.add(Double.parseDouble(line));
		}
		br.close();
		br = null;
		double[] r = new double[f.size()];
		for (int i = 0; i < f.size(); i++)
			r[i] = 100 * f.get(i);
		f = null;
		System.out.println(r.length + " points read.");
		optimize(null, 5, 100, 3, 5, r, new StatusListener() {

			@Override
			public boolean status(int generation, Case best) {
				System.out.println(generation + ":" + best);
				return false;
			}
		});
	}

	/**
	 * probability density function of the normal distribution
	 * 
	 * @param x
	 *            data sample
	 * @param mu
	 *            average of data collection
	 * @param sigma
	 *            std dev
	 * @return
	 */
	private static double pdf(double x, double mu, double sigma) {
		// GenCase allows sigma 0, which yields NaN here and makes that case's lnL NaN.
		return Math.exp(-((x - mu) * (x - mu)) / (2 * sigma * sigma))
				/ (sigma * Math.sqrt(2 * Math.PI));
	}

	/**
	 * This computes one density per state. The standard deviation is sigma times the square root
	 * of the product of that state's multipliers, and the mean is mu times the sum of its signs.
	 * For multipliers 1.4 and 0.6 with signs +1 and -1: sd = sigma*sqrt(0.84) and mean = 0. ans is
	 * reused when non-null.
	 */
	private static double[][] omega(double r, double sigma, double[][][] c,
			double mu, double[][] ans) {
		ans = ans == null ? new double[1][c.length] : ans;

		for (int i = 0; i < ans[0].length; i++) {
			// PDF(rt | Xk,t).
			double M = 1; // multiply
			double MU = 0;
			for (int j = 0; j < c[0].length; j++) {
				M *= c[i][j][0];
				MU += c[i][j][1];
			}

			ans[0][i] = pdf(r, mu * MU, sigma*Math.sqrt(M));
		}
		return ans;
	}

	/**
	 * This fills x depth first. p holds the rows chosen for components 0..k, and n[0] is the
	 * shared next free slot. Component 0 changes slowest. kbar must be at least 1, since p[0] is
	 * written before the depth test.
	 */
	private static void comb(double[][][] x, int[] n, double[][] p,
			double[][] m, int k, int kbar) {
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
	 * returns all combinations of the matrix m for length kbar in 3d array. l =
	 * (m.length)^b; returns 3 dimensional array where d[0][0] is the first *
	 * value of m for that permutation, and d[0][1] is the second value of m for
	 * d[0][0] permutation.
	 * 
	 * @param m
	 * @param kbar
	 * @return
	 */
	private static double[][][] combinations(double[][] m, int kbar) {
		int[] j = new int[1];
		int d = (int) Math.pow(m.length, kbar);
		double[][] p = new double[kbar][m[0].length];
		double[][][] combinations = new double[d][kbar][m[0].length];
		comb(combinations, j, p, m, 0, kbar);
		return combinations;
	}

	/**
	 * calculate M
	 * 
	 * @param i
	 * @param j
	 * @param gammakbar
	 * @param b
	 * @param kbar
	 * @return
	 */
	private static double tm(double[][][] m, int i, int j, double gammakbar,
			double b, int kbar, double P, double gamma1) {
		// This is the product, over components, of the chance that component k goes from state i's
		// row to state j's. A component keeps its value with probability 1 - gammak, or redraws
		// uniformly with gammak * P, which may land on the same row. With two rows and gammak 0.2:
		// stay 0.9, switch 0.1. Rows of the matrix sum to 1 only if the rows of m are distinct,
		// which mzero within 1.001..1.999 ensures.
		double x = 1;

		for (int k = 1; k <= kbar; k++) {
			double gammak;
			if (k == kbar)
				gammak = gammakbar;
			else if (k == 1)
				gammak = gamma1;
			else
				gammak = 1 - Math.pow(1 - gamma1, Math.pow(b, k - 1));
			x *= (java.util.Arrays.equals(m[i][k - 1], m[j][k - 1]) ? 1
					- gammak : 0)
					+ gammak * P;
		}
		return x;
	}

	/**
	 * prior probability
	 * 
	 * @param m
	 * @param c
	 * @param gamma
	 * @param b
	 * @param kbar
	 * @return
	 */
	private static double[][] transitionMatrix(double[][] m, double[][][] c,
			double gamma, double b, int kbar) {
		// Pr(Xt = M1|Xt-1=M2,...,Xt−kbar =Mkbar) = P.
		int d = (int) Math.pow(m.length, kbar);
		double[][] ans = new double[d][d];
		// gamma1 is derived the same way as in javaSimulate.
		double gamma1 = 1 - Math.pow(1 - gamma, 1 / Math.pow(b, kbar - 1));
		for (int i = 0; i < d; i++) {
			for (int j = 0; j < d; j++) {
				ans[i][j] = tm(c, i, j, gamma, b, kbar, 1d / m.length, gamma1);
			}
		}
		return ans;
	}

	private static boolean dice(double chance) {
		if (Math.random() < chance)
			return true;
		return false;
	}

	private static double rbetween(double a, double b) {
		return Math.random() * (b - a) + a;
	}

	private static Case GenCase(int kbar, int generation, Case base,
			double[] r) {

		double mu;
		double mzero;
		double scale = 1d;
		double sigma;
		double beta;
		double gammakbar;
		if (generation == 0) {
			// Generation 0 draws every parameter uniformly: mu in -2..2 (0 without a mean), mzero
			// 1.001..1.999, sigma 0..5, beta 0..20 and gammakbar 0..1.
			mu = (useMean?rbetween(-2, 2):0);
			mzero = rbetween(1.001, 1.999);
			sigma = rbetween(0, 5);
			beta = rbetween(0, 20);
			gammakbar = rbetween(0, 1);

		} else {
			// we mutate the base to re-generate a new case
			if (generation > 1)
				scale = Math.sqrt(generation - 1);
			else
				scale = 1;
			if (dice(.50)) {
				mzero = base.getMZero() + rbetween(-0.5, 0.5) / scale;
				mzero = Math.min(1.999, Math.max(1.001, mzero));
			} else
				mzero = base.getMZero();
			if (dice(.5)) {
				sigma = base.getSigma() + rbetween(-0.5, 0.5) / scale;
				sigma = Math.min(100, Math.max(0, sigma));
			} else
				sigma = base.getSigma();
			if (dice(.5)) {
				beta = base.getBeta() + rbetween(-5, 5) / scale;
				beta = Math.min(1000, Math.max(0, beta));
			} else
				beta = base.getBeta();
			if (dice(.5)) {
				gammakbar = base.getGammaKBar() + rbetween(-0.5, 0.5) / scale;
				gammakbar = Math.min(1, Math.max(0, gammakbar));
			} else
				gammakbar = base.getGammaKBar();
			if (useMean && dice(.5)) {
				mu = base.getMu() + rbetween(-.5,.5)/scale;
			} else mu = base.getMu();
		}

		double lnL = 0; // not known yet
		return new CaseImpl(mzero, mu, sigma, beta, gammakbar, lnL);
	}

	private static class CalcCases implements Runnable {

		CalcCases(int kbar, double[] r, int n, Case[] cases, int s) {
			this.kbar = kbar;
			this.r = r;
			this.n = n;
			this.cases = cases;
			this.s = s;
		}

		final int kbar;
		final double[] r;
		final int n;
		final Case[] cases;
		final int s;

		public void run() {
			CalcCases(kbar, r, n, cases, s);
		}
	}

	/**
	 * This gives each processor one contiguous range, and the last thread also takes the
	 * remainder. n=100 on 8 processors gives seven ranges of 12 and one of 16. Ranges don't
	 * overlap, and all threads are joined before the caller sorts.
	 */
	private static void CalcCasesMT(int kbar, double[] r, int n, Case[] cases,
			int s) throws InterruptedException {
		Thread[] t = new Thread[Runtime.getRuntime().availableProcessors()];
		for (int i = 0; i < t.length; i++) {
			CalcCases cs;
			t[i] = new Thread(
					cs = new CalcCases(kbar, r, n / t.length
							+ (i + 1 == t.length ? n % t.length : 0), cases, s
							+ i * (n / t.length)), "MSM Optimize[" + i + "/"
							+ t.length + "]");
			t[i].setDaemon(true);
			t[i].setPriority(Thread.NORM_PRIORITY - 1);
			t[i].start();
		}
		for (int i = 0; i < t.length; i++) {
			t[i].join();
		}
	}

	private static void CalcCases(int kbar, double[] r, int n, Case[] cases,
			int s) {
		for (int i = s; i < s + n; i++) {
			// see if we have to run the optimization, or if it's already been
			// run before.
			if (cases[i].getLnL() == 0)
				((CaseImpl) cases[i]).setLnL(javaLogLikelihood(kbar, r, cases[i].getMZero(),cases[i].getMu(),
						cases[i].getSigma(), cases[i].getBeta(),
						cases[i].getGammaKBar()));
			if (i % 10 == 0)
				Thread.yield();
		}
	}

	private static Case DupCase(Case c) {
		return new CaseImpl(c.getMZero(), c.getMu(),c.getSigma(), c.getBeta(), c
				.getGammaKBar(), c.getLnL());
	}

	private static Case[] GenCases(int kbar, int generation, Case base,
			double[] r, int n, Case[] cases, int s) {
		// create fresh new arrays or null out the existing arrays
		if (cases != null) {
			for (int i = s; i < s + n; i++) {
				if (cases[i] != null) {
					cases[i] = null;
				}
			}
		} else {
			// A new array is only created with n = N and s = 0.
			cases = new Case[n];
		}
		// Slot s holds an exact copy of base, so the best known case enters the new block
		// unchanged.
		if (base != null)
			cases[s] = DupCase(base);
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
	 * This is an ascending partition by lnL, with the pivot moved to the right end. A NaN or
	 * infinite lnL always goes left, so invalid cases rank below every finite one and are not
	 * picked as survivors while enough finite cases exist.
	 */
	private static int PartCases(Case[] cases, int left, int right, int pivot) {
		Case pc = cases[pivot];
		swap(cases, pivot, right);

		int storeIndex = left;

		for (int i = left; i < right; i++) {
			if (Double.isNaN(cases[i].getLnL())
					|| Double.isInfinite(cases[i].getLnL())) {
				if (Double.isNaN(pc.getLnL())
						|| Double.isInfinite(pc.getLnL())) {
					swap(cases, i, storeIndex++);
				} else {
					swap(cases, i, storeIndex++);
				}
			} else {
				if (Double.isNaN(pc.getLnL())
						|| Double.isInfinite(pc.getLnL())) {

				} else if (cases[i].getLnL() > pc.getLnL()) {

				} else {
					swap(cases, i, storeIndex++);
				}
			}
		}
		swap(cases, storeIndex, right);
		return storeIndex;
	}

	/**
	 * Quicksort on cases[left..right] in place, pivoting on the leftmost element.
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
