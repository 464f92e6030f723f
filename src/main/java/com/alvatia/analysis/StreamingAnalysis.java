package com.alvatia.analysis;

/**
 * analyze handles one sampled fragment per call, and finalizeAnalysis returns the full track.
 * Native state lasts until dispose, since no finalizer frees it.
 */
public class StreamingAnalysis {

    private long nativeHandle;

	static {
		System.loadLibrary("mobile-analysis-jni");
	}

    /**
     * Construct a streaming analysis calculating using given input specifications.
     * The input specification is defined by channel names and corresponding samples per frame.
     * @param inputSpec specification for a channel names and corresponding samples per frame.
     * @throws AnalysisException
     */
    public StreamingAnalysis(InputSpec inputSpec) throws AnalysisException {
		initialise(inputSpec);
	}

    /**
     * Spelled initialise here, unlike the other wrappers. The native symbol is derived from this
     * exact name.
     */
    private native void initialise(InputSpec inputSpec) throws AnalysisException;

    /**
     * Performs core analysis for given sampled fragment.
     * @param sampledData a set of sampled track fragments to be analyzed.
     * @return resulting data track fragment.
     * @throws AnalysisException
     */
    public native TimeValueFragment analyze(SampledFragment sampledData) throws AnalysisException;

    /**
     * Must be disposed before destruction to free native resources.
     *
     * @throws AnalysisException
     */
    public native void dispose() throws AnalysisException;

    /**
     * Call to finalize the streaming analysis.
     * @return full track data
     * @throws AnalysisException
     */
    public native TimeValueFragment finalizeAnalysis() throws AnalysisException;

}
