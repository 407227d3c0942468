/*
 * Runs two GPUImageFilter passes in sequence. The first pass steps along the vertical axis and the
 * second along the horizontal axis. Both passes get the same distanceNormalizationFactor and
 * gamaVal uniforms. initTexelOffsets looks the uniform locations up on each call, so it needs the
 * child programs to exist. It runs after super.onInit and after every size change, and each run
 * resets the factor to the ratio and gamaVal to 0.9.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageTwoPassTextureFilter extends GPUImageFilterGroup {

	public GPUImageTwoPassTextureFilter(String firstVertexShader, String firstFragmentShader,
			String secondVertexShader, String secondFragmentShader) {
	    // 第一遍
		addFilter(new GPUImageFilter(firstVertexShader, firstFragmentShader));
	    // 第二遍
		addFilter(new GPUImageFilter(secondVertexShader, secondFragmentShader));
	}
	

	@Override
	public void onInit() {
	    // super.onInit must come first so the child filters have programs for getProgram to
	    // return.
	    super.onInit();
	    initTexelOffsets();
	}
	
	protected void initTexelOffsets() {
	   
	    // Used as the distance normalization factor in both passes, so a subclass that overrides
	    // the getter changes both.
	    float ratio = getHorizontalTexelOffsetRatio();

	    GPUImageFilter filterOne = mFilters.get(0);
	   
	    int mTexelWidthOffsetLocation = GLES20.glGetUniformLocation( 
	    		filterOne.getProgram(), "texelWidthOffset");
	    int mTexelHeightOffsetLocation = GLES20.glGetUniformLocation( 
	    		filterOne.getProgram(), "texelHeightOffset");
	    
	    int mDistanceNormalizationFactor = GLES20.glGetUniformLocation( 
	    		filterOne.getProgram(), "distanceNormalizationFactor");
		int mGamaVal = GLES20.glGetUniformLocation( 
	    		filterOne.getProgram(), "gamaVal");
		
		filterOne.setFloat(mDistanceNormalizationFactor, ratio);
		filterOne.setFloat(mGamaVal, 0.9f);
		
	   
        // 输出尺寸未知时不设置偏移
        if (mOutputHeight != 0) {
            // For example, a height of 720 gives a step of 2/720 ≈ 0.00278, two texels. At height
            // 0 the float division would give Infinity, so the uniform is not set.
            filterOne.setFloat(mTexelHeightOffsetLocation, 2.0f / mOutputHeight);
        }
        
        // A zero horizontal step keeps the first pass purely vertical.
        filterOne.setFloat(mTexelWidthOffsetLocation, 0.0f);
       
	    GPUImageFilter filterTwo = mFilters.get(1);
	    mTexelWidthOffsetLocation = GLES20.glGetUniformLocation(
	            filterTwo.getProgram(), "texelWidthOffset");
	    mTexelHeightOffsetLocation = GLES20.glGetUniformLocation(
	            filterTwo.getProgram(), "texelHeightOffset");

	    filterTwo.setFloat(mTexelHeightOffsetLocation, 0.0f);
	    // For example, a width of 1280 gives 2/1280 = 0.0015625; the zero height step keeps this
	    // pass horizontal.
	    if (mOutputWidth != 0) {
	        filterTwo.setFloat(mTexelWidthOffsetLocation, 2.0f / mOutputWidth);
	    }

		mDistanceNormalizationFactor = GLES20.glGetUniformLocation( 
                filterTwo.getProgram(), "distanceNormalizationFactor");
        mGamaVal = GLES20.glGetUniformLocation( 
                filterTwo.getProgram(), "gamaVal");
        
        filterTwo.setFloat(mDistanceNormalizationFactor, ratio);
        filterTwo.setFloat(mGamaVal, 0.9f);
	}
	
	/**
	 * Sets both passes to the caller's values; the next onInit or onOutputSizeChanged puts back
	 * the ratio and 0.9.
	 */
	protected void resetTexelFactor(float ratio,float gamaVal){
	    GPUImageFilter filterOne = mFilters.get(0);
	    int mDistanceNormalizationFactor = GLES20.glGetUniformLocation( 
	    		filterOne.getProgram(), "distanceNormalizationFactor");
	    int mGamaVal = GLES20.glGetUniformLocation( 
	    		filterOne.getProgram(), "gamaVal");
		
	    filterOne.setFloat(mDistanceNormalizationFactor, ratio);
	    filterOne.setFloat(mGamaVal, gamaVal);
		
	    GPUImageFilter filterTwo = mFilters.get(1);
		mDistanceNormalizationFactor = GLES20.glGetUniformLocation( 
                filterTwo.getProgram(), "distanceNormalizationFactor");
        mGamaVal = GLES20.glGetUniformLocation( 
                filterTwo.getProgram(), "gamaVal");
        
        filterTwo.setFloat(mDistanceNormalizationFactor, ratio);
        filterTwo.setFloat(mGamaVal, gamaVal);
	}
	
	@Override
	public void onOutputSizeChanged(final int width, final int height) {
	    super.onOutputSizeChanged(width, height);
	    // The offsets depend on mOutputWidth and mOutputHeight, which super updates first.
	    initTexelOffsets();
	}
	
	public float getVerticalTexelOffsetRatio()
	{
		return 1.0f;
	}
	
	public float getHorizontalTexelOffsetRatio()
	{
		return 1.0f;
	}
}
