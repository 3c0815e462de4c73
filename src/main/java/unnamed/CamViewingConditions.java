/*
 * Computes one shared set of viewing-condition values, DEFAULT_VIEWING, once at class load and
 * holds them in public final fields. The static block projects the CamUtils white point through
 * the XYZ_TO_CAM16RGB matrix. It then derives a clamped degree of adaptation, per-channel factors,
 * a luminance factor, and background and induction values, and passes them to the constructor in
 * its parameter order. rgbFactors is stored as the given array, so its contents stay writable.
 */
package unnamed;

public final class CamViewingConditions {

    /**
     * Computed once at class load from CamUtils; later changes to CamUtils are not reflected here.
     */
    public static final CamViewingConditions DEFAULT_VIEWING;

    public final float backgroundRatio;
    public final float achromaticResponse;
    public final float brightnessInduction;
    public final float chromaticInduction;
    public final float surroundImpact;
    public final float chromaticityFactor;
    public final float[] rgbFactors;
    public final float luminanceFactor;
    public final float luminanceFactorRoot;
    public final float zFactor;

    public CamViewingConditions(float backgroundRatio, float achromaticResponse, float brightnessInduction, float chromaticInduction, float surroundImpact, float chromaticityFactor, float[] rgbFactors, float luminanceFactor, float luminanceFactorRoot, float zFactor) {
        this.backgroundRatio = backgroundRatio;
        this.achromaticResponse = achromaticResponse;
        this.brightnessInduction = brightnessInduction;
        this.chromaticInduction = chromaticInduction;
        this.surroundImpact = surroundImpact;
        this.chromaticityFactor = chromaticityFactor;
        this.rgbFactors = rgbFactors;
        this.luminanceFactor = luminanceFactor;
        this.luminanceFactorRoot = luminanceFactorRoot;
        this.zFactor = zFactor;
    }

    static {
        float[] whitePoint = CamUtils.WHITE_POINT_D65;
        // The constant equals 200/π, so the value is CamUtils.yFromLStar50() × 2/π; e.g. a Y of 50 gives about
        // 31.83.
        float adaptingLuminance = (float) ((CamUtils.yFromLStar50() * 63.66197723675813d) / 100.0d);
        float[][] matrix = CamUtils.XYZ_TO_CAM16RGB;

        // Each matrix row times the white point gives one white channel, and each of these is
        // later divided into 100 in rgbFactors.
        float rW = (whitePoint[0] * matrix[0][0]) + (whitePoint[1] * matrix[0][1]) + (whitePoint[2] * matrix[0][2]);
        float gW = (whitePoint[0] * matrix[1][0]) + (whitePoint[1] * matrix[1][1]) + (whitePoint[2] * matrix[1][2]);
        float bW = (whitePoint[0] * matrix[2][0]) + (whitePoint[1] * matrix[2][1]) + (whitePoint[2] * matrix[2][2]);

        // Degree of adaptation, clamped to [0, 1].
        float degree = (1.0f - ((float) Math.exp(((-adaptingLuminance) - 42.0f) / 92.0f)) * 0.2777778f) * 1.0f;
        // For an adaptingLuminance of about 31.83, exp(-73.83/92) is about 0.448, so degree is
        // about 1 - 0.124 = 0.876 and neither branch fires.
        if (degree > 1.0f) {
            degree = 1.0f;
        } else if (degree < 0.0f) {
            degree = 0.0f;
        }

        float[] rgbFactors = {
                100.0f / rW * degree + 1.0f - degree,
                100.0f / gW * degree + 1.0f - degree,
                100.0f / bW * degree + 1.0f - degree};

        // For an adaptingLuminance of about 31.83, k is about 0.0062 and k4 is near zero, so
        // luminanceFactor is about 0.1 × cbrt(159.2) ≈ 0.542.
        float k = 1.0f / ((5.0f * adaptingLuminance) + 1.0f);
        float k4 = k * k * k * k;
        float k4F = 1.0f - k4;
        float luminanceFactor = (0.1f * k4F * k4F * ((float) Math.cbrt(adaptingLuminance * 5.0d))) + (k4 * adaptingLuminance);
        float backgroundRatio = CamUtils.yFromLStar50() / whitePoint[1];
        float zFactor = (float) Math.sqrt(backgroundRatio) + 1.48f;
        // This one value is used for both brightness and chromatic induction in the constructor
        // call.
        float induction = 0.725f / ((float) Math.pow(backgroundRatio, 0.2d));

        float[] rgbA = {
                (float) Math.pow((rgbFactors[0] * luminanceFactor * rW) / 100.0d, 0.42d),
                (float) Math.pow((rgbFactors[1] * luminanceFactor * gW) / 100.0d, 0.42d),
                (float) Math.pow((rgbFactors[2] * luminanceFactor * bW) / 100.0d, 0.42d)};

        // x·400/(x+27.13) rises toward 400 as x grows, which compresses each white channel.
        float[] rgbAdapted = {
                (rgbA[0] * 400.0f) / (rgbA[0] + 27.13f),
                (rgbA[1] * 400.0f) / (rgbA[1] + 27.13f),
                (400.0f * rgbA[2]) / (rgbA[2] + 27.13f)
        };

        float achromaticResponse = ((2.0f * rgbAdapted[0]) + rgbAdapted[1] + (0.05f * rgbAdapted[2])) * induction;

        // surroundImpact is fixed at 0.69 and chromaticityFactor at 1, and luminanceFactorRoot is
        // the fourth root of luminanceFactor.
        DEFAULT_VIEWING = new CamViewingConditions(backgroundRatio, achromaticResponse, induction, induction, 0.69f, 1.0f, rgbFactors, luminanceFactor, (float) Math.pow(luminanceFactor, 0.25d), zFactor);
    }
}
