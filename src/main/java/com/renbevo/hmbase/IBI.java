/*
 * Models one inter-beat interval in milliseconds, together with a source type and an artifact
 * mark. Most constructors classify the value: unless a non-OK artifact is passed in, any value
 * outside 333 to 2000 ms becomes OutOfRange, except for InternalCalc intervals. toText writes a
 * compact text form; parseText and the String constructor read text forms, and parseIBIs reads a
 * list of parseText entries. plus and minus build new Sampled intervals, while add changes this
 * one in place.
 */
package com.renbevo.hmbase;

import java.util.Scanner;
import java.util.Vector;

public class IBI {
	public enum IbiType {
		Live,
		Sampled,
		InternalCalc;
	}    
    
	public enum ArtifactType {
		PreScore,
		OK,
		OutOfRange,
		Coherence,
		Deleted;

		private ArtifactType() {
		}
	}

	public static final int kMinValid = 333; // 333 ms (180/min) is fastest normal HR, faster is artifact, 
	/**
	 * 2000 ms is the slowest accepted interval: 60000 / 2000 gives 30 beats per minute.
	 */
	public static final int kMaxValid = 2000; 
	double ibi = 0.0;	// ms
	ArtifactType artifact = ArtifactType.OK;
	IbiType type = IbiType.Sampled;
	
	public IBI() {
		super(); 
	}
	/**
	 * The type defaults to Sampled and the value is range-checked, so new IBI(250) comes out
	 * OutOfRange.
	 */
	public IBI(double ibi) { 
		super(); 
		this.ibi = ibi; 
		type = IbiType.Sampled;
		artifact = ArtifactType.OK;
		artifact = isArtifact(ibi, type, artifact);
	}
	public IBI(double ibi, IbiType type) { 
		super(); 
		this.ibi = ibi; 
		this.type = type; 
		artifact = isArtifact(ibi, type);
	}
	public IBI(double ibi, IbiType type, ArtifactType artifact) { 
		super(); 
		this.ibi = ibi; 
		this.type = type; 
		this.artifact = isArtifact(ibi, type, artifact);
	}
	public IBI(Elapsed elapsed) {
		ibi = elapsed.count()*1000.0;
		type = IbiType.Sampled;
		artifact = isArtifact(ibi, type);
	}
	/**
	 * Copies the artifact mark as it stands, without checking the range again.
	 */
	public IBI(IBI ibi) {
		this.ibi = ibi.ibi;
		type = ibi.type;
		artifact = ibi.artifact;
	}
	public IBI(String st) {
		artifact = ArtifactType.OK;
		type = IbiType.Sampled;
		// live values end with 'l'; otherwise artifact and type digits follow the first '-'
		int delim1, delim2;
		delim1 = st.indexOf('l');
		if (delim1 == -1) {
			delim2 = st.indexOf('-');
			// The artifact digit sits two characters after the '-'. For "800-a2-t0" this reads 2,
			// which is Coherence, and the type digit '0' then gives Live.
			artifact = intToArtifact(Character.getNumericValue(st.charAt(delim2+2)));
			// The type digit sits five characters after the first '-'.
			int addr = delim2 + 5;
			type = st.charAt(addr) == '0' ? IbiType.Live : (st.charAt(addr) == '1' ? IbiType.Sampled : IbiType.InternalCalc);
			delim1 = delim2;
		} else{
			type = IbiType.Live;
		}
		// Only an integer is accepted. It runs from the start, or past one leading space, up to
		// the 'l' or the first '-'.
		ibi = Integer.parseInt(st.substring(st.charAt(0) == ' ' ? 1 : 0, delim1));
		artifact = isArtifact(ibi, type, artifact);
		return;
	}
    
    /**
     * Deleted and PreScore marks are not counted, and InternalCalc intervals never count.
     */
    public boolean isArtifact() {
        return (artifact == ArtifactType.OutOfRange || artifact == ArtifactType.Coherence)  && type != IbiType.InternalCalc;
    }
    
    private static ArtifactType isArtifact(double ibi, IbiType type) {
        return isArtifact(ibi,type,ArtifactType.OK);
    }

    /**
     * A non-OK mark wins over the range check, so toDeleted stays Deleted even for a normal value.
     * With no mark, IBI(250, Live) gives OutOfRange, while IBI(250, InternalCalc) gives OK.
     */
    private static ArtifactType isArtifact(double ibi, IbiType type, ArtifactType artifactOverride) {
        if (artifactOverride != ArtifactType.OK) {
            return artifactOverride;
        }
        return (type != IbiType.InternalCalc && (ibi < kMinValid || ibi > kMaxValid)) ? ArtifactType.OutOfRange : ArtifactType.OK;
    }
    
	/**
	 * Maps PreScore to -1 through Deleted to 3, and intToArtifact reverses this, sending any other
	 * number to Deleted. These codes differ from the -aN suffixes that toText writes.
	 */
	public static int artifactToInt(ArtifactType a) {
		return a == ArtifactType.PreScore ? -1 :
		(a == ArtifactType.OK ? 0 :
		(a == ArtifactType.OutOfRange ? 1 :
		(a == ArtifactType.Coherence ? 2 :
		(3))));
	}
	public static ArtifactType intToArtifact(int a) {
		return a == -1 ? ArtifactType.PreScore :
		(a == 0 ? ArtifactType.OK :
		(a == 1 ? ArtifactType.OutOfRange :
		(a == 2 ? ArtifactType.Coherence :
			ArtifactType.Deleted)));
	}
	/**
	 * The result is rebuilt as Sampled and checked again, so 800 minus 700 gives 100, which is
	 * OutOfRange.
	 */
	public IBI minus(IBI ibi) {
		return new IBI(this.ibi - ibi.count());
	}
	public IBI plus(IBI ibi) {
		return new IBI(this.ibi + ibi.count());
	}
	/**
	 * Changes the value in place and keeps the old artifact mark without checking the range again.
	 */
	public void add(IBI ibi) {
		this.ibi += ibi.count();
	}
	public double count() { return ibi; }
	public boolean isDeleted() { return artifact == ArtifactType.Deleted; }
	public boolean isLive() { return type == IbiType.Live; }
	public boolean isResampled() { return type == IbiType.Sampled; }
	public boolean isInternalCalc() { return type == IbiType.InternalCalc; }
	public boolean isValid() { return !isArtifact() && !isDeleted(); }
	/**
	 * The conversions to a new type pass no mark, so any Coherence or Deleted mark is dropped and
	 * only the range check for the new type applies. toCalc therefore always yields OK.
	 */
	public IBI toResample() { return new IBI(this.ibi,IbiType.Sampled); }
	public IBI toLive() { return new IBI(this.ibi,IbiType.Live); }
	public IBI toCoherenceArtifact() { return new IBI(this.ibi,this.type,ArtifactType.Coherence); }	
	public IBI toDeleted() { return new IBI(this.ibi,this.type,ArtifactType.Deleted); }	
	public IBI toCalc() { return new IBI(this.ibi,IbiType.InternalCalc); }	
	public ArtifactType getArtifact() { return artifact; }
	/**
	 * 500 ms, tagged Live.
	 */
	public static final IBI kResampleIbiInterval = new IBI(hz2.kResampleInterval,IbiType.Live);
	/**
	 * For example, 800 ms gives 60000 / 800 = 75 beats per minute.
	 */
	public double toHR() { return 60000.0 / ibi; }
	/**
	 * Compares only the millisecond values and ignores type and artifact.
	 */
	public boolean equals(IBI ibi) { return ibi.count() == this.count(); }

	public String describe() {
	    String desc = Double.toString(ibi)+"ms";
	    desc += isLive() ? "-live" : "";
	    desc += isDeleted() ? "-deleted" : "";
	    desc += isInternalCalc() ? "-internal" : "";
	    desc += isArtifact() ? (getArtifact() == ArtifactType.Coherence ? "-artifactCoherence" : (getArtifact() == ArtifactType.OutOfRange ? "-artifactOutOfRange" : "-artifactDeleted")) : "";    
	    return desc;
	}
	
	/**
	 * Returns null for an empty vector. When values tie, the first one seen is kept; minElement
	 * works the same way.
	 */
	public static IBI maxElement(Vector<IBI> co) {
		IBI max = null;
        for (IBI e : co) {
        	if (max == null || max.count() < e.count()) {
        		max = e;
        	}
        }
		return max;
	}
	public static IBI minElement(Vector<IBI> co) {
		IBI min = null;
        for (IBI e : co) {
        	if (min == null || min.count() > e.count()) {
        		min = e;
        	}
        }
		return min;
	}
	public Elapsed toElapsed() {
		return new Elapsed(ibi/1000.0);
	}
	/**
	 * Whole values print with no decimals. An OK Live value gets "L", an OK InternalCalc value
	 * gets "C", and an OK Sampled value stays bare. Anything else gets type and artifact suffixes,
	 * for example a Sampled 250 OutOfRange becomes "250-t0-a3".
	 */
	public String toText(int decimals) {
		String formatstr="%%.%df";
		formatstr = String.format(formatstr,decimals);
		String ibiText = "0";
		// Casting to long tests whether the value has no fractional part.
		if (this.count() == (long)this.count()) {
			ibiText = String.format("%d",(long)this.count());
		} else {
			ibiText = String.format(formatstr,this.count());
		}
		if ((type == IbiType.Live || type == IbiType.InternalCalc) && artifact == ArtifactType.OK) {
			if (type == IbiType.InternalCalc) {
				ibiText = String.format("%s%s",ibiText,"C");
			} else {
				ibiText = String.format("%s%s",ibiText,"L");
			}
		} else if (type == IbiType.Sampled && artifact == ArtifactType.OK) {	
			// do nothing
		} else {
			formatstr = "%%.%df%%s%%s";
			formatstr = String.format(formatstr,decimals);
			String a = "";
			String t = "";
			switch (artifact) {
			case Deleted:
				a = "-a4";
				break;
			case Coherence:
				a = "-a2";
				break;
			case OutOfRange:
				a = "-a3";
				break;
			case OK:
				a = "-a0";
				break;
			default:
				a = "-a0";
			}
			// Sampled, and any type not listed, is written as t0.
			switch (type) {
			case Live:
				t = "-t1";
				break;
			case InternalCalc:
				t = "-t2";
				break;
			default:
				t = "-t0";
				break;
			}
			// A fractional value in suffixed form always gets two decimals, whatever the decimals
			// argument is.
			if (this.count() == (long)this.count()) {
				ibiText = String.format("%d%s%s",(long)this.count(),t,a);
			} else {
				ibiText = String.format("%.2f%s%s",this.count(),t,a);
			}
		}	
		return ibiText;
	}
	/**
	 * Reads one toText-style entry, with a trailing comma allowed. A final 'l' or 'c', in either
	 * case, marks Live or InternalCalc; a bare number is Sampled; otherwise '-'-separated artifact
	 * and type codes follow the number.
	 */
	public static IBI parseText(String st) {
		String delims;
		Boolean bHasArtifact = false;
		int artifactPos, a, i = st.length()-1;
		Scanner sc;
		double value = 0;
		IBI newIBI = new IBI(0);
		sc = new Scanner(st);
		IbiType type = IbiType.Live;
		ArtifactType artifact = ArtifactType.OK;
		// When the last character is a comma, the code looks one character earlier, and
		// artifactPos marks where the number ends.
		a =  Character.toLowerCase(st.charAt(i));
		artifactPos = i+1;
		if (a == ',') {
			a = Character.toLowerCase(st.charAt(i-1));
			artifactPos = i;
		}
		// With no l or c suffix, the Scanner splits on '-': the first token is the value, the next
		// is read as an artifact code (a1 to a4, anything else gives PreScore) and the one after
		// that as a type code.
		if (a != 'l' && a != 'c') {
			delims = "-";
			sc.useDelimiter(delims);
			if (sc.hasNextDouble()) {
				value = sc.nextDouble();
			}
			String t = sc.hasNext() ? sc.next() : "";
			// A bare number is taken as Sampled.
			if (t.length() == 0) {
				type = IbiType.Sampled;
			}
			if (t.length() > 0) {
				artifact = t.equals("a1") ? ArtifactType.OK :
					       t.equals("a2") ? ArtifactType.Coherence :
					       t.equals("a3") ? ArtifactType.OutOfRange :
						   t.equals("a4") ? ArtifactType.Deleted :
						   ArtifactType.PreScore;
				// If the type token is missing, "uh oh" matches no code, so the type stays Live.
				t = sc.hasNext() ? sc.next() : "uh oh";
				type = t.equals("t0") ? IbiType.Sampled :
		                   ( t.equals("t1") ? IbiType.Live :
		                   ( t.equals("t2") ? IbiType.InternalCalc : 
		                    type));
				bHasArtifact = true;
			}
		} else {
			String toParse;
			// Drops the suffix letter and any comma. For "812.5L," the code keeps "812.5".
			toParse = st.substring(0,artifactPos-1);
			sc = new Scanner(toParse);
			if (sc.hasNextDouble()) {
				value = sc.nextDouble();
			} else if (sc.hasNextInt()) {
				value = sc.nextInt();
			}
	
			type = a == 'c' ? IbiType.InternalCalc : IbiType.Live;
		}	
		// Explicit codes go in as an override, so a non-OK code skips the range check; otherwise
		// the range check for the type applies.
		if (bHasArtifact) {
			newIBI = new IBI(value, type, artifact);
		} else {
			newIBI = new IBI(value, type);
		}		
		return newIBI;
	}
	
	/**
	 * The array gets one slot per comma plus one, and the Scanner splits on whitespace. "800L,
	 * 812.5L" fills two slots from the tokens "800L," and "812.5L". Slots that no token reaches
	 * stay null.
	 */
	public static IBI[] parseIBIs(String st) {
		int listCount = 0;
		int commaAddr = 0;
		// one slot per comma-separated entry
		while (commaAddr < st.length()) {
			if (st.charAt(commaAddr++) == ',') {
				listCount++;
			}
		}
		listCount++;
		IBI[] newIBIs = new IBI[listCount];
		int i = 0;
		Scanner sc;
		sc = new Scanner(st);
		while (sc.hasNext()) {
			String nextIBI = sc.next();
			newIBIs[i] = IBI.parseText(nextIBI);
			i++;
		}
		return newIBIs;
	}
	
	/**
	 * 500 ms means 2 samples per second, so 128 samples span 64 seconds. 65 equals 128 / 2 + 1.
	 */
	public final class hz2 {
		public static final int kResampleInterval = 500; // ms
		public static final int N = 128;
		public static final int kSamplesPerSecond = 2;
		public static final int NFT = 65;
	};
    /**
     * 1/2, the seconds between samples.
     */
    public static double hz2Deltax = (double)1/(double)hz2.kSamplesPerSecond;

}
