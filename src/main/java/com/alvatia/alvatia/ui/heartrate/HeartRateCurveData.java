/*
 * Turns a stored session's "heart_rate_curve" series into plottable data. Each Sample's getValue
 * is read as a time and its payload as a rate. The constructor splits the samples into runs
 * separated by negative rates, then checks that the runs cover more than half of the summed stage
 * durations. Only if that check passes does it compute the minimum, maximum, start, end and time
 * zone. Otherwise those fields keep their defaults of zero or null. Every getter just returns a
 * result stored by the constructor.
 */
package com.alvatia.alvatia.ui.heartrate;

import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Sample;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HeartRateCurveData {
	
	private boolean valid;

	/**
	 * Runs of non-negative samples in input order. It is empty, never null, when the series or its
	 * samples are missing.
	 */
	private List<LinkedList<Sample>> segments;
	
	private double minRate;
	private String minRateText;
	private double minRateTime;
	private double maxRate;
	private String maxRateText;
	private double maxRateTime;

	private double startTime;
	private double endTime;
	
	private String timeZone;
	
	public HeartRateCurveData(StoredSessionData sessionData) {
		valid = false;
		
 		Channel heartRateCurve = sessionData.getSeries("heart_rate_curve");
		
		segments = new LinkedList<LinkedList<Sample>>();

		if (heartRateCurve != null) {
	    
		    List<Sample> samples = heartRateCurve.getSamples();
		
		    Reading durationS = sessionData.getValue("stage_duration_S");
		    Reading durationW = sessionData.getValue("stage_duration_W");
		    
		    // Validity needs a non-empty curve and both stage duration readings. Without them,
		    // valid stays false and segments keeps the empty list made above.
		    if (samples != null && samples.size() > 0 && durationS != null && durationW != null) {
		    	segments = splitSegments(samples);
		    	valid = hasStageData(durationW, durationS);
		    	if (valid) {
		    		computeExtremes(sessionData);
		    	}
		    }
		}
	}
	
	private void computeExtremes(StoredSessionData sessionData){
		double maxRate = Double.MIN_VALUE;
		double maxRateTime = Double.MIN_VALUE;
		double minRate = Double.MAX_VALUE;
		double minRateTime = Double.MAX_VALUE;
		double startTime = Double.MAX_VALUE;
		double endTime = Double.MIN_VALUE;
		
		Iterator<LinkedList<Sample>> segmentIterator = segments.iterator();
	    
	    while (segmentIterator.hasNext()) {
	    	LinkedList<Sample> segment = segmentIterator.next();
	    		
	    	for (Sample sample : segment) {
	    		if (sample.getValue() > endTime) {
	    			endTime = sample.getValue(); 
	    		}
	    		if (sample.getValue() < startTime) {
	    			startTime = sample.getValue(); 
	    		}

	    		// Strict comparisons keep the time of the first sample that reaches an extreme, so
	    		// later samples with an equal rate do not move the marker.
	    		if (sample.getPayload().doubleValue() > maxRate) {
	    			maxRate = sample.getPayload().doubleValue();
	    			maxRateTime = sample.getValue();
	    		}
	    		if (sample.getPayload().doubleValue() < minRate) {
	    			minRate = sample.getPayload().doubleValue();
	    			minRateTime = sample.getValue();
	    		}
	    	}
	    }
	    
        this.minRate = minRate;
        this.minRateTime = minRateTime;
        this.startTime = startTime;

        this.maxRate = maxRate;
        this.maxRateTime = maxRateTime;
        this.endTime = endTime;
        
        // The int cast truncates, so a minimum of 58.7 is labelled "58".
        minRateText = String.valueOf((int)minRate);
        maxRateText = String.valueOf((int)maxRate);
        
        this.timeZone = sessionData.getTimeZone();
	}

	// the curve is usable only if its segments cover more than half of the sleep and wake stage time
	private boolean hasStageData(Reading durationW, Reading durationS) {

		double length = 0;
		
		Iterator<LinkedList<Sample>> segmentIterator = segments.iterator();
	    
		while (segmentIterator.hasNext()) {
			LinkedList<Sample> segment = segmentIterator.next();
			
			if (segment.size() > 0) {
				// Each segment adds its last time minus its first, and gaps between segments are
				// not counted. For example, runs over 0–3000 and 4000–7000 give 6000. With stage
				// durations of 8000 and 2000, the ratio is 6000/10000 = 0.6, which is above 0.5,
				// so the data is valid.
				length += segment.get(segment.size() - 1).getValue() - segment.get(0).getValue();
			}
		}
		
		// A zero length (only single-sample segments) or a zero total returns false before any
		// division.
		if (length != 0) {
			double total = durationS.getValue() + durationW.getValue(); 
			
			if (total != 0) {
				return length/total > 0.5;
			}
		}
		
		return false;
	}

	private List<LinkedList<Sample>> splitSegments(List<Sample> samples) {

		List<LinkedList<Sample>> segments = new LinkedList<LinkedList<Sample>>();

		LinkedList<Sample> currentSegment = new LinkedList<Sample>();

		for (Sample sample : samples) {
			
		    // A negative rate closes the current run. Consecutive negatives add no empty runs,
		    // because only a non-empty run is stored. For example, rates 60, 62, -1, -1, 58 give
		    // [60, 62] and [58].
		    if (sample.getPayload().doubleValue() < 0) {
		    	if (currentSegment.size() > 0) {
		    		segments.add(currentSegment);
		    		currentSegment = new LinkedList<Sample>();
		    	}
		    } else {
		    	currentSegment.add(sample);
		    }
		}
    
	    // Keeps a final run that no negative sample closed.
	    if (currentSegment.size() > 0) {
    		segments.add(currentSegment);
    	}
    
	    return segments;
	}
	
	public boolean isValid() {
		return valid;
	}

	public List<LinkedList<Sample>> getSegments() {
		return segments;
	}

	public double getMinRate() {
		return minRate;
	}

	public String getMinRateText() {
		return minRateText;
	}

	public double getMinRateTime() {
		return minRateTime;
	}

	public double getStartTime() {
		return startTime;
	}

	public double getMaxRate() {
		return maxRate;
	}

	public String getMaxRateText() {
		return maxRateText;
	}

	public double getMaxRateTime() {
		return maxRateTime;
	}

	public double getEndTime() {
		return endTime;
	}

	public String getTimeZone() {
		return timeZone;
	}
	
}
