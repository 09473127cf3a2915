/*
 * Mutable state object that the manager writes through its setters and passes by reference to
 * every listener, so a listener holding it sees later updates in that same object.
 */
package com.zentebex.evo.android.coresdk.embms;

/**
 * Snapshot of eMBMS state handed to listeners. Each setter ORs into isChanged whether its value
 * differed; the flag is cleared once listeners have been told.
 */
public class EmbmsInfo {
	
	private boolean               miwBound          = false;
    private String                miwName           = "none";
    private EmbmsClient.CoverageState coverageState     = EmbmsClient.CoverageState.COVERAGE_NOT_AVAILABLE;
    private float                 signalStrength    = 0.0f;
    private float                 excessSnr         = 0.0f;
    private int                   numberActiveTmgi  = 0;
    /**
     * Starts as null. Unlike the other setters, setMiwVersion leaves isChanged untouched.
     */
    private String                miwVersion;
    private boolean               isChanged         = false;
    
    public EmbmsInfo() {
    	
    }

    public String getMiwVersion() {
        return miwVersion;
    }

    public void setMiwVersion(String miwVersion) {
        this.miwVersion = miwVersion;
    }

    public boolean isChanged()    { return isChanged; }
    /**
     * Package-private, so only classes in this package can reset the flag.
     */
    void clearChanged()           { isChanged = false; }
    public boolean isMiwBound()   { return miwBound;  }
    public float getExcessSnr()   { return excessSnr; }
    public int   getNumberOfActiveTmgi()  { return numberActiveTmgi; }

    public void   setMiwBound (boolean miwBound) {
        // Only a real switch raises the flag, and OR-ing means a later unchanged value never
        // lowers it. Example: starting from false, set(true) raises it; a second set(true) leaves
        // it raised until clearChanged is called.
        isChanged |= (this.miwBound != miwBound);
        this.miwBound = miwBound;
    }

    public String getMiwName() {
        return miwName;
    }
    public void setMiwName(String miwName) {
        // Compares text, so an equal string held in a different object counts as no change. The
        // argument must be non-null, because contentEquals throws on null.
        isChanged |= (!this.miwName.contentEquals(miwName));
        this.miwName = miwName;
    }

    public EmbmsClient.CoverageState getCoverageState() {
        return coverageState;
    }
    public void setCoverageState(EmbmsClient.CoverageState coverageState)
    {
        isChanged |= (this.coverageState != coverageState);
        this.coverageState = coverageState;
    }

    public float getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(float signalStrength, float excessSnr, int numberActiveTmgi)
    {
        // Float comparison with != counts any difference, however small, as a change. A NaN
        // argument compares unequal to every value, itself included, so it raises the flag on
        // every call.
        isChanged |= (this.signalStrength != signalStrength);
        this.signalStrength = signalStrength;

        isChanged |= (this.excessSnr != excessSnr);
        this.excessSnr = excessSnr;

        isChanged |= (this.numberActiveTmgi != numberActiveTmgi);
        this.numberActiveTmgi= numberActiveTmgi;
    }
}
