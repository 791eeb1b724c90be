/*
 * Turns pairs of AD readings into absorbance and can correct it with piecewise-linear coefficients
 * stored as Ratio rows. getABS takes log10(ad1/ad2), clamps it, and rounds it to three decimals.
 * When ratio is true, the wavelength picks the filter name "n#" and the parameter names S, K and B
 * plus the wavelength. getCorrectSKB then loads three seven-value arrays, and correctABS or
 * correctABSEach picks a segment by S and applies (a - b) / k. RATIO_MODE_ALL reads one shared
 * coefficient set, with a null channel; RATIO_MODE_EACH reads the set for each channel, numbered
 * from "1". A least-squares helper and a Ratio rounding helper sit alongside these.
 */
package com.veltavio.fastcheck.technicalsupport.func;

import android.content.Context;

import com.veltavio.fastcheck.config.DT;
import com.veltavio.fastcheck.database.RatioManager;
import com.veltavio.fastcheck.technicalsupport.Ratio;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class FnMath {
	// 根据两个AD值，得到吸光度
	public double[] getABS(int[] ads1, int[] ads2, Context context, boolean ratio, int ratioMode, int wavelength) {
		// ads2 must be at least as long as ads1, since both are indexed up to ads1.length.
		final int C_NUM = ads1.length;
		double[] abs = new double[C_NUM];
		for (int i = 0; i < C_NUM; i++) {
			double t;
			// ad2 of 0 gives 4. ad1 of 0 with a nonzero ad2 gives log10(0) = -Infinity, which is
			// mapped to 0. Example: ad1=1000, ad2=100 gives 1.0.
			if (ads2[i] != 0) {
				t = Math.log10(((double) ads1[i])/ads2[i]);
			} else {
				t = 4;
			}
			if (t == Double.NEGATIVE_INFINITY) {
				t = 0;
			}
			if (t == Double.POSITIVE_INFINITY) {
				t = 4;
			}
			DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
			// Parsing through Float and widening to double stores the nearest float to the
			// three-decimal string rather than the exact decimal.
			abs[i] = Float.parseFloat(df.format(t));
		}
		for (int i = 0; i < C_NUM; i++) {
			System.out.print(" "+abs[i]);			
		}		
		
		if (ratio)
		{
			String filter = getFilterNo(wavelength);
			String paraS = "S" + wavelength;
			String paraK = "K" + wavelength;
			String paraB = "B" + wavelength;
			// A ratioMode other than the two cases leaves abs uncorrected.
			switch (ratioMode) {
				// 所有通道共用一组系数
				case DT.RATIO_MODE_ALL:
					ArrayList<double[]> result = getCorrectSKB(context, filter, null, paraS, paraK, paraB);
					double[] S = result.get(0);
					double[] K = result.get(1);
					double[] B = result.get(2);					
					abs = correctABS(abs, S, K, B);
					break;
				//分别使用各自的系数修正
				case DT.RATIO_MODE_EACH:
					for(int i=0; i<abs.length; i++)
					{
						// Channel names start at 1, so abs[0] uses the coefficients stored for
						// channel "1".
						String channel="" + (i+1);
						result = getCorrectSKB(context, filter, channel, paraS, paraK, paraB);
						S = result.get(0);
						K = result.get(1);
						B = result.get(2);
						abs[i] = correctABSEach(abs[i], S, K, B);	
					}
					break;					
			}
			System.out.println("【V修正】修正后的吸光度：");				
			for (int i = 0; i < C_NUM; i++) {
				System.out.print(" "+abs[i]);			
			}	
			
		}
		return abs;
	}

	// 根据两个AD值，得到吸光度
	public double getABS(int ad1, int ad2, Context context, boolean ratio, int ratioMode, int wavelength, int channel) {
		// channel is zero-based here and becomes channel+1 both in the log line and in the
		// coefficient lookup.
		System.out.println("通道"+(channel+1)+" getABS() ad1:"+ad1 + "  ad2:"+ad2);
		double t;
		if (ad2 != 0) {
			t = Math.log10(((double) ad1/ad2));
			System.out.println("t: "+t);
		} else {
			t = 4;
		}
		if (t == Double.NEGATIVE_INFINITY) {
			t = 0;
		}
		if (t == Double.POSITIVE_INFINITY) {
			t = 4;
		}
		DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
		// Unlike the array version, the rounded text is parsed straight to double.
		double abs = Double.parseDouble(df.format(t));
		if(ratio)
		{	
			String filter = getFilterNo(wavelength);
			String paraS = "S" + wavelength;
			String paraK = "K" + wavelength;
			String paraB = "B" + wavelength;
			switch (ratioMode) {
				// 所有通道共用一组系数
				case DT.RATIO_MODE_ALL:
					ArrayList<double[]> result = getCorrectSKB(context, filter, null, paraS, paraK, paraB);
					double[] S = result.get(0);
					double[] K = result.get(1);
					double[] B = result.get(2);
					abs = correctABSEach(abs, S, K, B);
					break;
				//分别使用各自的系数修正
				case DT.RATIO_MODE_EACH:
					String c="" + (channel+1);
					result = getCorrectSKB(context, filter, c, paraS, paraK, paraB);
					S = result.get(0);
					K = result.get(1);
					B = result.get(2);
					abs = correctABSEach(abs, S, K, B);	
					break;					
			}
			System.out.println("【V修正】修正后的吸光度："+abs);					
		}
		return abs;
	}
	// 线性回归，根据{浓度}和{AD率或吸光度}计算其斜率k和截距b
	public double[] getXXHGParam(double[] X, double[] Y, int n) {
		double avgX = 0;
		for (int i = 0; i < n; i++)
			avgX += X[i];
		avgX = avgX / n;
		double avgY = 0;
		for (int i = 0; i < n; i++)
			avgY += Y[i];
		avgY = avgY / n;
		double arg1 = 0;
		for (int i = 0; i < n; i++)
			arg1 += X[i] * Y[i];
		double arg2 = n * avgX * avgY;
		double arg3 = 0;
		for (int i = 0; i < n; i++)
			arg3 += Math.pow(X[i], 2);
		double arg4 = n * Math.pow(avgX, 2);
		double k = (arg1 - arg2) / (arg3 - arg4);
		double b = avgY - k * avgX;
		return new double[] { k, b };
	}

	// 按分段系数修正所有通道
	public static double[] correctABS(double[] abs, double[] S, double[] K, double[] B){
        for(int j = 0; j < abs.length; j++){
        	double a = abs[j];
        	int n = 0;
        	
        	if(a < S[0]){
	        	n = 0;		
	        }
	        
	        for(int i = 0; i < 6; i++){
		        if(a >= S[i] && a < S[i + 1]){
			        n = i + 1;
			        break;
		        }
	        }
	        
	        if(a >= S[6]){
	        	n = 6;
	        }
	        
	        System.out.println("取哪个段：" + n);
	        
	        double k = K[n];
	        double b = B[n];
	        System.out.println("k=" + k +"  b=" + b);	        
	        double absCF = (a - b) / k;
	        abs[j] = absCF;
        }
        
        return abs;    
    }	

	// 按分段系数修正单个吸光度
	public static double correctABSEach(double abs, double[] S, double[] K, double[] B){
        int n = 0;       	
    	double a = abs;
    	
    	if(a < S[0]){
        	n = 0;		
        }
        
        for(int i = 0; i < 6; i++){
	        if(a >= S[i] && a < S[i + 1]){
		        n = i + 1;
		        break;
	        }
        }
        
        if(a >= S[6]){
        	n = 6;
        }
        
        System.out.println("取哪个段：" + n);
        
        double k = K[n];
        double b = B[n];
        System.out.println("k=" + k +"  b=" + b);	        
        return (a - b) / k;        
    }		
	
	//从数据库读取
	private ArrayList<double[]> getCorrectSKB(Context context, String filter, String channelNo, String paraS,
			String paraK, String paraB) {
		ArrayList<double[]> result = new ArrayList<double[]>();

		// 实测值
		double[] S = new double[7];
		// 校正因子
		double[] K = new double[7];
		// 零点
		double[] B = new double[7];

		// Three lookups keyed by filter and parameter name fill S, K and B in that order, and
		// callers read them back as indexes 0, 1 and 2. A missing row leaves its array at zeros;
		// with all zeros, any a ≥ 0 picks segment 6, where K[6] = 0 makes (a - b) / k come out as
		// Infinity or NaN.
		Ratio ratio = RatioManager.get(context, channelNo).get(filter, paraS);
		if (ratio != null) {
			S[0] = ratio.getVal1();
			S[1] = ratio.getVal2();
			S[2] = ratio.getVal3();
			S[3] = ratio.getVal4();
			S[4] = ratio.getVal5();
			S[5] = ratio.getVal6();
			S[6] = ratio.getVal7();
		}
		result.add(S);

		ratio = RatioManager.get(context, channelNo).get(filter, paraK);
		if (ratio != null) {
			K[0] = ratio.getVal1();
			K[1] = ratio.getVal2();
			K[2] = ratio.getVal3();
			K[3] = ratio.getVal4();
			K[4] = ratio.getVal5();
			K[5] = ratio.getVal6();
			K[6] = ratio.getVal7();
		}
		result.add(K);

		ratio = RatioManager.get(context, channelNo).get(filter, paraB);
		if (ratio != null) {
			B[0] = ratio.getVal1();
			B[1] = ratio.getVal2();
			B[2] = ratio.getVal3();
			B[3] = ratio.getVal4();
			B[4] = ratio.getVal5();
			B[5] = ratio.getVal6();
			B[6] = ratio.getVal7();
		}
		result.add(B);
		return result;
	}

	// 格式化Ratio
	public void formatRatio(Ratio ratio) {
		// Rounds each of the seven values to three decimals; "#.000" prints 0.5 as ".500", which
		// parses back to 0.5.
		DecimalFormat df = new DecimalFormat("#.000", DecimalFormatSymbols.getInstance(Locale.US));
		ratio.setVal1(Double.parseDouble(df.format(ratio.getVal1())));
		ratio.setVal2(Double.parseDouble(df.format(ratio.getVal2())));
		ratio.setVal3(Double.parseDouble(df.format(ratio.getVal3())));
		ratio.setVal4(Double.parseDouble(df.format(ratio.getVal4())));
		ratio.setVal5(Double.parseDouble(df.format(ratio.getVal5())));
		ratio.setVal6(Double.parseDouble(df.format(ratio.getVal6())));
		ratio.setVal7(Double.parseDouble(df.format(ratio.getVal7())));
	}
	
	/**
	 * Wavelength 0 to 7 maps to "1#" through "8#", and any other value falls back to "1#". The
	 * S/K/B parameter names use the raw wavelength, so wavelength 2 reads filter "3#" with
	 * parameter "S2".
	 */
	private String getFilterNo(int wavelength) {
		String s = "";
		switch (wavelength) {
		case 0:
			s = "1#";
			break;
		case 1:
			s = "2#";
			break;
		case 2:
			s = "3#";
			break;
		case 3:
			s = "4#";
			break;
		case 4:
			s = "5#";
			break;
		case 5:
			s = "6#";
			break;
		case 6:
			s = "7#";
			break;
		case 7:
			s = "8#";
			break;
		default:
			s = "1#";
			break;
		}
		return s;
	}
}
