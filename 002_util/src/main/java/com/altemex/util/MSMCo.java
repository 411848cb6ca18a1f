/*
 * Estimates the parameters of a Markov-switching multifractal model for a return series and can
 * also simulate such a series. optimize runs an evolutionary search. It scores a population of
 * parameter cases by log-likelihood, sorts them ascending so the best sits last, and breeds the
 * next generation from the top N/S. Each likelihood is a hidden-Markov forward filter over every
 * combination of kbar multiplier states. The static flags useMean and useNative are shared by all
 * calls. The native routines are used only when the MSM library loaded and useNative is set.
 */
package com.altemex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Markov Switching Multifractal Estimation Module
 */
public class MSMCo {

	/**
	 * When true, frequencyStates also gives each state a mean contribution of +1, -1 or 0, which
	 * makes six states instead of two, and GenCase draws and mutates mu.
	 */
	private static boolean useMean = true;
	private static boolean useNative = true;
	private static boolean libLoaded = false;
	
	static {			
		// A failure to load cudart is only logged, while the MSM load result alone decides
		// libLoaded.
		try {
			System.loadLibrary("cudart");
		} catch (Throwable e) {
			System.err.println("No CUDA, it's ok we'll keep going");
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
	
	public static boolean useMean() {
		return useMean;
	}
	
	public static void useMean(boolean useMean) {
		MSMCo.useMean = useMean;
	}
	
	public static void useNative( boolean useNative )
	{
		MSMCo.useNative = useNative;
	}
	
	static public interface Case {
		public double getMZero();
		public double getSigma();
		public double getBeta();
		public double getGammaKBar();
		public double getLnL();
		public double getMu();
	}
	static public Case newCase( double mzero, double mu, double sigma, double beta, double gammakbar, double lnl)
	{
		return new CaseImpl( mzero,  mu, sigma,  beta,  gammakbar,  lnl);
	}
	/**
	 * lnL is the only mutable field, set through setLnL by CalcCases after scoring.
	 */
	static private class CaseImpl implements Case
	{
		double mZero;
		double sigma;
		double beta;
		double gammaKBar;
		double lnL;
		double mu;
		CaseImpl( double mZero, double mu, double sigma, double beta, double gammakbar, double lnl)
		{
			this.mZero = mZero;
			this.mu = mu;
			this.sigma = sigma;
			this.beta = beta;
			this.gammaKBar = gammakbar;
			this.lnL = lnl;
		}
		public double getBeta() {
			return beta;
		}
		public double getGammaKBar() {
			return gammaKBar;
		}
		public double getLnL() {
			return lnL;
		}
		public double getMZero() {
			return mZero;
		}
		public double getSigma() {
			return sigma;
		}
		public void setLnL(double lnL) {
			this.lnL = lnL;
		}
		public double getMu() {
			return mu;
		}
		
		public String toString()
		{
			return ""+mZero+"\t"+mu+"\t"+sigma+"\t"+beta+"\t"+gammaKBar+"\t"+lnL;
		}
	}
	
	/**
	 * kbar is the number of multiplier levels, N the population size, G the number of generations
	 * after the first, and S the block each parent fills. The result is the case with the highest
	 * finite lnL.
	 */
	static public Case optimize( Case base, int kbar, int N, int G, int S, double r[], StatusListener l ) throws InterruptedException
	{
		if ( useNative && libLoaded )
			return nativeOptimize( base, kbar, N, G, S, r, l );
		else
			return javaOptimize( base, kbar, N, G, S, r, l );
	}
	static public double logLikelihood( int kbar, double r[], double mzero, double sigma, double beta, double gammakbar )
	{
		return logLikelihood( kbar, r, mzero, 0.0, sigma, beta, gammakbar );
	}
	static public double logLikelihood( int kbar, double r[], double mzero, double mu, double sigma, double beta, double gammakbar )
	{
		// The native routine takes no mu, so any nonzero mu forces the Java path.
		if ( useNative && libLoaded && mu == 0.0 )
			return nativeLogLikelihood( kbar, r, mzero, sigma, beta, gammakbar );
		else
			return javaLogLikelihood( kbar, r, mzero, mu, sigma, beta, gammakbar);
	}
	static public double[] simulate ( int kbar, double mzero, double sigma, double beta, double gammakbar, int N )
	{
		return simulate( kbar, mzero, 0.0, sigma, beta, gammakbar, N );
	}
	static public double[] simulate( int kbar, double mzero, double mu, double sigma, double beta, double gammakbar, int N )
	{
		if ( useNative && libLoaded && mu == 0.0 )
			return nativeSimulate( kbar, mzero, sigma, beta, gammakbar, N );
		else
			return javaSimulate( kbar, mzero, mu, sigma, beta, gammakbar, N );
	}
	
	static private Case javaOptimize(  Case base, int kbar, int N, int G, int S, double r[], StatusListener l ) throws InterruptedException
	{
		boolean stop = false;
		// Generation 0 is random draws, except that a non-null base is copied into slot 0 with its
		// lnL.
		Case cases[] = GenCases( kbar, 0, base, r, N, null, 0 );
		CalcCasesMT( kbar, r, N, cases, 0 );
		// Sorting is ascending by lnL, so cases[N-1] is the best.
		SortCases( cases, 0, N-1 );
		if ( l != null )
			stop = l.status( 0, cases[N-1] );
		
		for ( int g = 1; g <= G && !stop; g++ )
		{
			// Each of the top N/S cases, at indices N-N/S+i, refills block S*i..S*i+S-1 with a
			// copy of itself plus mutants. With N=100 and S=5, parents 80..99 fill blocks 0..99. A
			// parent slot is only overwritten after that parent was used, except the last parent,
			// which lies in its own block. That is why it is duplicated first.
			for ( int i = 0; i < N/S; i++ )
			{
				Case realCase = DupCase( cases[N-N/S+i] );
				GenCases( kbar, g, realCase, r, S, cases, S*i );
			}
				
			// Only new cases (lnL 0) are scored, because copied parents keep their lnL.
			CalcCasesMT( kbar, r, N, cases, 0 );
			SortCases( cases, 0, N-1 );
			if ( l != null )
				stop = l.status(g, cases[N-1]);
		}
		
		Case ans = DupCase( cases[N-1] );
		for ( int i = 0; i < N; i++ )
			cases[i] = null;
		cases = null;
		return ans;
	}

	/**
	 * Each row is {volatility multiplier, mean contribution}, and the multipliers mzero and
	 * 2-mzero average to 1.
	 */
	static private double[][] frequencyStates( double mzero )
	{
		if ( useMean )
			return new double[][] {
				{mzero, 1}, {2-mzero, 1}, {mzero, -1}, {2-mzero, -1}, {mzero,0.0}, {2-mzero, 0.0}
			};
		else
			return new double[][] {
				{mzero, 0}, {2-mzero, 0}
			};
	}
	
	/**
	 * This is a forward filter starting from a uniform belief over all m.length^kbar combinations.
	 * For example, six states and kbar 5 give 7776 combinations and a 7776x7776 transition matrix.
	 * Each step predicts with state*A and adds the log of that prediction's probability of r[t].
	 * It then reweights by omega to form the new belief.
	 */
	static private double javaLogLikelihood( int kbar, double r[], double mzero, double mu, double sigma, double beta, double gammakbar )
	{
		double[][] m = frequencyStates( mzero );
		double l = 0.0;
		double[][][] c = combinations( m, kbar );
		double[][] state = new double[1][c.length];
		double[][] A = transitionMatrix( m, c, gammakbar, beta, kbar );
		double[][] onetranspose = new double[c.length][1]; // column of ones, sums a row vector
		int i;
		for ( i = 0; i < c.length; i++ )
			onetranspose[i][0] = 1.0;
		
		for ( i = 0; i < state[0].length; i++ )
			state[0][i] = 1.0/c.length;
		
		double[][] omega_ = null;
		double[][] stateA = null;
		double[][] denominator = null;
		double[][] numerator = null;
		
		for ( int t=0; t < r.length; t++ )
		{
			omega_ = omega( r[t], sigma, c, mu, omega_ );
			stateA = Matrix.product( state, A, stateA );
			l += Math.log( Matrix.dotproduct( omega_, stateA ));
			numerator = Matrix.hadamard( omega_, stateA, numerator );
			denominator = Matrix.product( numerator, onetranspose, denominator );
			// Dividing by the row sum keeps state a probability vector, so it does not shrink
			// towards zero over a long series.
			state = Matrix.divide( numerator, denominator[0][0], state );
		}	
			
		omega_ = stateA = denominator = numerator = null;
		m = state = A = onetranspose = null;
		c = null;
		
		return l;
	}

	static private double[] javaSimulate( int kbar, double mzero, double mu, double sigma, double beta, double gammakbar, int N )
	{
		java.util.Random rand = new java.util.Random( System.currentTimeMillis());
		// gamma1 is chosen so that gamma_k = 1-(1-gamma1)^(beta^(k-1)) equals gammakbar at k =
		// kbar.
		double gamma1 = 1 - Math.pow(1 - gammakbar, 1/Math.pow( beta, kbar - 1 ));
		double[] r = new double[N];
		double[][] m = frequencyStates( mzero );
		double[][][] M = new double[1][kbar][m[0].length];
		double[][] gammak = new double[kbar][1];
		int k;
		for ( k = 1; k <= kbar; k++ )
		{
			// The starting state of level k is fixed as row k % m.length rather than drawn.
			M[0][k-1][0] = m[k%m.length][0];
			M[0][k-1][1] = m[k%m.length][1];
			gammak[k-1][0] = 1-Math.pow(1-gamma1,Math.pow(beta,k-1));
		}
		for ( int i = 0; i < N; i++ )
		{
			double myvol = 1.0;
			double mymu = 0.0;
			for ( k = 1; k <= kbar; k++ )
			{
				// With probability gammak, the level is redrawn uniformly from all states, which
				// may be its current state.
				if ( rand.nextDouble() <= gammak[k-1][0] )
					M[0][k-1] = m[rand.nextInt(m.length)];
				myvol *= M[0][k-1][0];
				mymu += M[0][k-1][1];
			}
			System.out.println(""+i+"\t"+(sigma*Math.sqrt( myvol ))+"\t"+(mu*mymu)+"\t"+mu+"\t"+mymu);
			// The mean is mu times the summed contributions, and the volatility is sigma times the
			// square root of the product of the multipliers.
			r[i] = mu*mymu+sigma*Math.sqrt(myvol)*rand.nextGaussian();
		}
		
		M = null;
		m = null;
		gammak = null;
		return r;
	}

	static private native Case nativeOptimize( Case base, int kbar, int N, int G, int S, double r[], StatusListener l );
	static private native double nativeLogLikelihood( int kbar, double r[], double mzero, double sigma, double beta, double gammakbar );
	static private native double[] nativeSimulate( int kbar, double mzero, double sigma, double beta, double gammakbar, int N );
	
	/**
	 * Reads one number per line, scales each by 100, and runs optimize with kbar 5, population
	 * 100, 3 generations and blocks of 5. Its listener prints each best case and never asks to
	 * stop.
	 */
	static public void main( String args[] ) throws IOException, InterruptedException
	{
		BufferedReader br = new BufferedReader( new FileReader(new File("../News/dm.txt")));
		List<Double> f = new ArrayList<Double>();
		String line;
		while (( line = br.readLine()) != null )
		{
			f.add( Double.parseDouble(line));
		}
		br.close();
		br = null;
		double[] r = new double[f.size()];
		for ( int i = 0; i < f.size(); i++)
		{
			r[i] = 100*f.get(i);
		}	
		f = null;
		System.out.println( ""+r.length+" points read.");
		optimize( null, 5, 100, 3, 5, r, new StatusListener() {
			public boolean status(int generation, Case bestCase) {
				System.out.println( ""+generation+":"+bestCase);
				return false;
			}
		});
	}
	
	/**
	 * Normal density with mean mu and standard deviation sigma.
	 */
	static private double pdf( double x, double mu, double sigma )
	{
		return Math.exp(-( (x-mu)*(x-mu) / (2*sigma*sigma)))/(sigma*Math.sqrt(Math.PI*2));
	}

	// create a row vector of omega(r,M) for every M
	static private double[][] omega( double r, double sigma, double[][][] c, double mu, double[][] ans )
	{
		// A passed buffer is reused so the likelihood loop does not allocate at every step.
		ans = ans == null ? new double[1][c.length] : ans;
		
		for ( int i = 0; i < ans[0].length; i++ )
		{
			double M = 1;
			double MU = 0;
			for ( int j = 0; j < c[0].length; j++ )
			{
				M *= c[i][j][0];
				MU += c[i][j][1];
			}
			ans[0][i] = pdf( r, mu*MU, sigma*Math.sqrt(M));
		}
		return ans;
	}
	/**
	 * Depth-first enumeration: level k takes each state in turn, and at the last level p is copied
	 * into row n[0] of x. n is a one-element counter shared across the recursion. Rows come out
	 * like base-m.length counting, with level 0 most significant.
	 */
	static private void comb( double[][][] x, int[] n, double[][] p, double[][] m, int k, int kbar )
	{
		for ( int i = 0; i < m.length; i++ )
		{
			for ( int j = 0; j < p[k].length; j++ )
				p[k][j] = m[i][j];
			if (k+1>=kbar)
			{
				int r = n[ 0 ]++;	
				for ( int j = 0; j < x[0].length; j++ )
				{
					for ( int l = 0; l < p[j].length; l++ )
					{
						x[ r ][j][l] = p[j][l];
					}
				}
			}
			else
			{
				comb(x,n,p,m,k+1, kbar);
			}
		}
	}
	static private double[][][] combinations( double[][] m, int kbar )
	{
		int[] j = new int[1];
		int d = (int)Math.pow( m.length, kbar );
		double[][] p = new double[kbar][m[0].length];
		double[][][] combinations = new double[d][kbar][m[0].length];
		
		comb( combinations, j, p, m, 0, kbar );
		return combinations;
	}
	/**
	 * Probability of moving from combination i to combination j, as a product over the levels.
	 * Each level either keeps its state (1-gammak) or redraws uniformly (gammak*P). With gammak
	 * 0.2 and P 0.5, a level gives 0.9 if unchanged and 0.1 if changed. Levels 1 and kbar use
	 * gamma1 and gammakbar directly.
	 */
	static private double tm(double[][][] m, int i, int j, double gammakbar, double b, int kbar, double P, double gamma1)
	{		
		double x = 1.0;
		
		for ( int k = 1; k <= kbar; k++ )
		{
			double gammak = 1-Math.pow(1-gamma1,Math.pow(b, k-1));
			
			if ( k == kbar ) gammak = gammakbar;
			else if ( k == 1 ) gammak = gamma1;
			
			x *= ((java.util.Arrays.equals( m[i][k-1], m[j][k-1] ) ? 1-gammak : 0) + gammak*P);
		}
		return x;
	}
	static private double[][] transitionMatrix( double[][] m, double[][][] c, double gammakbar, double b, int kbar )
	{
		int d = (int)Math.pow( m.length, kbar );
		double[][] ans =  new double[d][d];
		double gamma1 = 1-Math.pow(1-gammakbar, 1/Math.pow( b, kbar-1 ));
		
		for ( int i = 0; i < d; i++ )
		{
			for ( int j = 0; j < d; j++ )
			{
				ans[i][j] = tm(c,i,j,gammakbar,b,kbar,1.0/(double)m.length, gamma1);
			}	
		}
		return ans;
	}

	static private boolean dice( double chance )
	{
		if ( Math.random() < chance )
			return true;
		else
			return false;
	}
	
	static private double rbetween( double a, double b )
	{
		return Math.random()*(b-a)+a;
	}
	
	/**
	 * Called after every generation, and returning true ends the search after that generation.
	 */
	static public interface StatusListener
	{
		public boolean status( int generation, Case bestCase );
	}
	
	static private Case GenCase( int kbar, int generation, Case base, double[] r )
	{
		double scale = 1.0;
		double mu, mzero, sigma, beta, gammakbar;
		// The first generation draws each parameter uniformly in its range.
		if ( generation == 0 )
		{
			mu = useMean ? rbetween( -2.0, 2.0 ) : 0.0;
			mzero = rbetween( 1.001, 1.999 );
			sigma = rbetween( 0.0, 5.0 );
			beta = rbetween( 0.0, 20.0 );
			gammakbar = rbetween( 0.0, 1.0 );
		}
		else
		{
			// Mutation steps shrink with age: at generation 5, scale is 2, so an mzero step lies
			// within ±0.25. Each parameter changes with probability one half and is then clamped,
			// except mu, which is not clamped.
			scale = generation > 1 ? Math.sqrt((double)generation-1.0) : 1.0;
			if ( dice(0.5) ){
				mzero = base.getMZero()+rbetween(-0.5, 0.5)/scale;
				mzero = Math.min( 1.999,Math.max(1.001,mzero));
			} else
				mzero = base.getMZero();
			
			if ( dice(0.5) ){
				sigma = base.getSigma()+rbetween(-0.5, 0.5)/scale;
				sigma = Math.min( 100.0,Math.max(0,sigma));
			} else
				sigma = base.getSigma();
			
			if ( dice(0.5) ){
				beta = base.getBeta()+rbetween(-5, 5)/scale;
				beta = Math.min( 1000.0,Math.max(0,beta));	
			} else
				beta = base.getBeta();
			
			if ( dice(0.5) ){
				gammakbar = base.getGammaKBar()+rbetween(-0.5, 0.5)/scale;
				gammakbar = Math.min(1,Math.max(0,gammakbar));
			} else
				gammakbar = base.getGammaKBar();
			
			if ( useMean && dice(0.5) )
				mu = base.getMu()+rbetween(-0.5, 0.5)/scale;
			else
				mu = base.getMu();
		}
		
		// lnL 0 marks the case as unscored for CalcCases.
		double lnL = 0;
		return newCase( mzero, mu, sigma, beta, gammakbar, lnL );
	}
	
	/**
	 * Scores the slice cases[s..s+n-1] on its own thread.
	 */
	static private class CalcCases implements Runnable
	{
		final int kbar;
		final double[] r;
		final int n;
		final Case[] cases;	
		final int s;
		CalcCases( int kbar, double[] r, int n, Case[] cases, int s )
		{
			this.kbar = kbar;
			this.r = r;
			this.n = n;
			this.cases = cases;
			this.s = s;
		}
		public void run() {
			CalcCases( kbar, r, n, cases, s );
		}		
	}
	
	static private void CalcCasesMT( int kbar, double r[], int n, Case[] cases, int s ) throws InterruptedException
	{
		Thread t[] = new Thread[Runtime.getRuntime().availableProcessors()];
		for ( int i = 0; i < t.length; i++ )
		{
			CalcCases cs;
			// Each thread gets n/threads cases, and the last also takes the remainder. With n=100
			// and 8 processors, seven threads take 12 each and the last takes 84..99. The slices
			// are disjoint, so no locking is needed.
			t[i] = new Thread( cs = new CalcCases(kbar, r, n/t.length+(i+1==t.length?n%t.length:0), cases, s+i*(n/t.length)), "MSM Optimize["+i+"/"+t.length+"]");
			t[i].setDaemon( true );
			t[i].setPriority(4);
			t[i].start();
		}
		// Joining every thread guarantees all scores are set before sorting.
		for ( int i = 0; i < t.length; i++ )
		{
			t[i].join();
		}
	}
	
	static private void CalcCases( int kbar, double r[], int n, Case[] cases, int s )
	{
		for ( int i = s; i < s + n; i++ )
		{
			if ( cases[i].getLnL() == 0.0 )
				((CaseImpl)cases[i]).setLnL(javaLogLikelihood( kbar, r, cases[i].getMZero(), cases[i].getMu(), cases[i].getSigma(), cases[i].getBeta(), cases[i].getGammaKBar()));
			if ( i %10 == 0 )
				Thread.yield();
		}	
	}
	
	/**
	 * lnL is copied too, so a duplicate is not scored again.
	 */
	static private Case DupCase( Case c )
	{
		return newCase(c.getMZero(),c.getMu(),c.getSigma(),c.getBeta(),c.getGammaKBar(),c.getLnL());
	}
	
	/**
	 * Clears and refills slots s..s+n-1. When base is given, slot s holds its copy and the rest
	 * are derived from it. A null array is allocated with length n, so s must then be 0.
	 */
	static private Case[] GenCases( int kbar, int generation, Case base, double[] r, int n, Case cases[], int s )
	{
		if ( cases != null ) 
		{ 
			for ( int i = s; i < s+n; i++) { if ( cases[i] != null ) cases[i] = null; }
		}
		else 
			cases = new Case[n];

		if ( base != null )
				cases[s] = DupCase(base);
		
		for ( int i = s+(base == null ? 0 : 1); i < s+n; i++ )
		{
			cases[i] = GenCase( kbar, generation, base, r );
		}
		return cases;
	}

	static private void swap( Case[] cases, int a, int b )
	{
		Case c = cases[a];
		cases[a] = cases[b];
		cases[b] = c;
	}

	/**
	 * Lomuto partition with the pivot moved to the right. A NaN or infinite lnL always goes to the
	 * left side, so non-finite cases rank below every finite one. Finite cases against a finite
	 * pivot go left when their lnL is not greater.
	 */
	static private int PartCases( Case[] cases, int left, int right, int pivot )
	{
		Case pc = cases[pivot];
		swap( cases, pivot, right );
		int storeIndex = left;
		
		for ( int i = left; i < right; i++ )
		{
			if ( !Double.isNaN( cases[i].getLnL() ) && !Double.isInfinite(cases[i].getLnL() ))
			{
				if ( !Double.isNaN( pc.getLnL() ) && !Double.isInfinite(pc.getLnL() ))
				{
					if ( cases[i].getLnL() <= pc.getLnL() )
						swap( cases, i, storeIndex++ );
				}
			}
			else
			{
				if ( !Double.isNaN( pc.getLnL() ) && !Double.isInfinite(pc.getLnL() ))
					swap( cases, i,  storeIndex++ );
				else
					swap( cases, i, storeIndex++ );
			}
		}
		swap( cases, storeIndex, right );
		return storeIndex;
	}

	/**
	 * Quicksort using the leftmost element as the pivot.
	 */
	static private void SortCases( Case[] cases, int left, int right )
	{
		if ( right > left )
		{
			int pivot = left;
			int pivotNew = PartCases( cases, left, right, pivot );
			SortCases( cases, left, pivotNew-1);
			SortCases( cases, pivotNew+1, right);
		}
	}
}
