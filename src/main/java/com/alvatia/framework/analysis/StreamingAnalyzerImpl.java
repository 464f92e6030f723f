/*
 * Wraps a native StreamingAnalysis. The constructor builds an InputSpec from the config's frame
 * length and channels. analyze converts each EncodedData chunk into a SampledFragment of per-item
 * tracks and returns the native time-value output as an AnalysisResult, and finalizeAnalysis
 * returns its output the same way. All of these calls share one native instance until dispose
 * clears it. The session argument is not used.
 */
package com.alvatia.framework.analysis;

import com.alvatia.analysis.AnalysisException;
import com.alvatia.analysis.InputSpec;
import com.alvatia.analysis.SampledFragment;
import com.alvatia.analysis.SampledTrackFragment;
import com.alvatia.analysis.StreamingAnalysis;
import com.alvatia.analysis.TimeValueFragment;
import com.alvatia.analysis.TimeValueTrackFragment;
import com.alvatia.encoding.EncodedData;
import com.alvatia.encoding.ItemDescriptor;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.HasStartTime;
import com.alvatia.framework.data.Track;

class StreamingAnalyzerImpl implements StreamingAnalyzer {

    private StreamingAnalysis analysis;

    public StreamingAnalyzerImpl(StreamingAnalysisConfig config) throws StreamingAnalysisException {
        // The comparison is exact, so only a config built with exactly 0.2f passes; a value such
        // as 0.2000001f is rejected.
        if (config.getFrameLength() != 0.2f) {
            throw new IllegalArgumentException("only a 0.2-second frame length is currently supported");
        }
        // Each channel is registered under its descriptor id with its element count.
        InputSpec spec = new InputSpec(config.getFrameLength());
        for (ItemDescriptor trackDescriptor : config.getChannels()) {
            spec.addChannel(trackDescriptor.getId(), trackDescriptor.getElementCount());
        }
        try {
            this.analysis = new StreamingAnalysis(spec);
        } catch (AnalysisException e) {
            throw new StreamingAnalysisException(e);
        }
    }

    @Override public AnalysisResult analyze(EncodedData data, HasStartTime session) throws StreamingAnalysisException {
        SampledFragment input = toSampledFragment(data);
        TimeValueFragment result;
        try {
            result = this.analysis.analyze(input);
        } catch (AnalysisException e) {
            throw new StreamingAnalysisException(e);
        }
        return toResult(result);
    }

    @Override public AnalysisResult finalizeAnalysis(HasStartTime session) throws StreamingAnalysisException {
        TimeValueFragment result;
        try {
            result = this.analysis.finalizeAnalysis();
        } catch (AnalysisException e) {
            throw new StreamingAnalysisException(e);
        }
        return toResult(result);
    }

    @Override public void dispose() {
        if (this.analysis != null) {
            try {
                this.analysis.dispose();
            } catch (AnalysisException e) {
                Logger.error(e);
            } finally {
                // The field is cleared even if native dispose fails, so repeated dispose calls do
                // nothing; analyze and finalizeAnalysis need a live instance.
                this.analysis = null;
            }
        }
    }

    private SampledFragment toSampledFragment(EncodedData data) {
        // Track fragments are keyed by item id, the same key that is used for channels in the
        // constructor's InputSpec.
        SampledFragment input = new SampledFragment(data.getSamplesPerFrame());
        for (ItemDescriptor descriptor : data.getItemDescriptors()) {
            byte[] itemData = data.getItemData(descriptor.getId());
            SampledTrackFragment trackFragment = new SampledTrackFragment(itemData, descriptor.getElementCount(), descriptor.getEncoding());
            input.addTrackFragment(descriptor.getId(), trackFragment);
        }
        return input;
    }

    private AnalysisResult toResult(TimeValueFragment result) {
        AnalysisResult bean = new AnalysisResult();
        for (String trackName : result.getNames()) {
            TimeValueTrackFragment trackFragment = result.getTrackFragment(trackName);
            Track track = new Track(trackName, trackFragment.getData(), trackFragment.getItemType());
            // addTrack throws IllegalArgumentException if the native result repeats a track name.
            bean.addTrack(track);
        }
        return bean;
    }
}
