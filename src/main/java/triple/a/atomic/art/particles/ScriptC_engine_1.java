/*
 * Java binding for the RenderScript script named engine_1. It loads the script's two bitcode
 * variants, exposes the script's exported variables as setter and getter pairs, and launches its
 * update_particle_kernel over an allocation. Each setter pushes the value into the script through
 * setVar at a fixed slot index and keeps a Java copy, which the matching getter returns, so
 * getters report only what was last set from Java. The slot indices 0 to 8 must match the order in
 * which the script exports its variables, because setVar and createFieldID address variables only
 * by that index.
 */
package triple.a.atomic.art.particles;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_engine_1 extends ScriptC {
    private static final String __rs_resource_name = "engine_1";
    // Constructor
    public  ScriptC_engine_1(RenderScript rs) {
        super(rs,
              __rs_resource_name,
              engine_1BitCode.getBitCode32(),
              engine_1BitCode.getBitCode64());
        // Element descriptors are built once per RenderScript context so that launches can
        // type-check allocations against them without recreating them.
        __ALLOCATION = Element.ALLOCATION(rs);
        __F32 = Element.F32(rs);
        __I32 = Element.I32(rs);
        __U32 = Element.U32(rs);
    }

    private Element __ALLOCATION;
    private Element __F32;
    private Element __I32;
    private Element __U32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_I32;
    private final static int mExportVarIdx_mode = 0;
    private Allocation mExportVar_mode;
    /**
     * synchronized keeps the script-side write and the cached field in step when two threads set
     * the same variable.
     */
    public synchronized void set_mode(Allocation v) {
        setVar(mExportVarIdx_mode, v);
        mExportVar_mode = v;
    }

    /**
     * Returns the cached Java copy, not a value read back from the script; it is null until
     * set_mode runs.
     */
    public Allocation get_mode() {
        return mExportVar_mode;
    }

    /**
     * The field ID addresses the variable only by slot 0, so it stays valid only while that slot
     * order holds.
     */
    public Script.FieldID getFieldID_mode() {
        return createFieldID(mExportVarIdx_mode, null);
    }

    private final static int mExportVarIdx_additionalBuffer = 1;
    private Allocation mExportVar_additionalBuffer;
    public synchronized void set_additionalBuffer(Allocation v) {
        setVar(mExportVarIdx_additionalBuffer, v);
        mExportVar_additionalBuffer = v;
    }

    public Allocation get_additionalBuffer() {
        return mExportVar_additionalBuffer;
    }

    public Script.FieldID getFieldID_additionalBuffer() {
        return createFieldID(mExportVarIdx_additionalBuffer, null);
    }

    private final static int mExportVarIdx_position = 2;
    private Allocation mExportVar_position;
    public synchronized void set_position(Allocation v) {
        setVar(mExportVarIdx_position, v);
        mExportVar_position = v;
    }

    public Allocation get_position() {
        return mExportVar_position;
    }

    public Script.FieldID getFieldID_position() {
        return createFieldID(mExportVarIdx_position, null);
    }

    private final static int mExportVarIdx_velocity = 3;
    private Allocation mExportVar_velocity;
    public synchronized void set_velocity(Allocation v) {
        setVar(mExportVarIdx_velocity, v);
        mExportVar_velocity = v;
    }

    public Allocation get_velocity() {
        return mExportVar_velocity;
    }

    public Script.FieldID getFieldID_velocity() {
        return createFieldID(mExportVarIdx_velocity, null);
    }

    private final static int mExportVarIdx_scaled_position = 4;
    private Allocation mExportVar_scaled_position;
    public synchronized void set_scaled_position(Allocation v) {
        setVar(mExportVarIdx_scaled_position, v);
        mExportVar_scaled_position = v;
    }

    public Allocation get_scaled_position() {
        return mExportVar_scaled_position;
    }

    public Script.FieldID getFieldID_scaled_position() {
        return createFieldID(mExportVarIdx_scaled_position, null);
    }

    private final static int mExportVarIdx_touches = 5;
    private Allocation mExportVar_touches;
    public synchronized void set_touches(Allocation v) {
        setVar(mExportVarIdx_touches, v);
        mExportVar_touches = v;
    }

    public Allocation get_touches() {
        return mExportVar_touches;
    }

    public Script.FieldID getFieldID_touches() {
        return createFieldID(mExportVarIdx_touches, null);
    }

    private final static int mExportVarIdx_dT = 6;
    private float mExportVar_dT;
    /**
     * Scalar slots work like the allocation slots; dT, width and height read as 0 through their
     * getters until they are first set.
     */
    public synchronized void set_dT(float v) {
        setVar(mExportVarIdx_dT, v);
        mExportVar_dT = v;
    }

    public float get_dT() {
        return mExportVar_dT;
    }

    public Script.FieldID getFieldID_dT() {
        return createFieldID(mExportVarIdx_dT, null);
    }

    private final static int mExportVarIdx_width = 7;
    private int mExportVar_width;
    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    public int get_width() {
        return mExportVar_width;
    }

    public Script.FieldID getFieldID_width() {
        return createFieldID(mExportVarIdx_width, null);
    }

    private final static int mExportVarIdx_height = 8;
    private int mExportVar_height;
    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    public int get_height() {
        return mExportVar_height;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }

    /**
     * Kernels have their own index space, separate from the variable slots, so kernel index 1 does
     * not clash with the additionalBuffer slot 1.
     */
    private final static int mExportForEachIdx_update_particle_kernel = 1;
    public Script.KernelID getKernelID_update_particle_kernel() {
        return createKernelID(mExportForEachIdx_update_particle_kernel, 33, null, null);
    }

    /**
     * Passing null launch options runs the kernel over every cell of ain.
     */
    public void forEach_update_particle_kernel(Allocation ain) {
        forEach_update_particle_kernel(ain, null);
    }

    public void forEach_update_particle_kernel(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U32)) {
            // Reached when ain's element is not compatible with 32-bit unsigned ints; the launch
            // below is then skipped.
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        // Launches kernel slot 1 with ain as its only input, and with no output allocation and no
        // user data.
        forEach(mExportForEachIdx_update_particle_kernel, ain, null, null, sc);
    }

}
