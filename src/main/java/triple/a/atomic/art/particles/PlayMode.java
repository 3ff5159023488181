/*
 * Fixed set of particle play modes, each pairing an int code with a short display string; each int
 * code equals the mode's declaration position, so code can index values() with it.
 */
package triple.a.atomic.art.particles;

import java.io.Serializable;

public enum PlayMode implements Serializable{

    MODE_AUTO_0(0,"A"),
    MODE_ATTRACT_1(1,"1"),
    MODE_RELEASE_ROTATE_2(2,"2"),
    MODE_RELEASE_STRAIGHT_3(3,"3"),
    MODE_RELEASE_BROWNIAN_4(4,"4");

    private String mModeStringValue;
    private int mModeIntValue;

    PlayMode(int modeIntValue, String modeStringValue){
        this.mModeIntValue = modeIntValue;
        this.mModeStringValue = modeStringValue;
    }


    public String getModeStringValue(){
        return mModeStringValue;
    }

    public int getModeIntValue(){
        return mModeIntValue;
    }
}
