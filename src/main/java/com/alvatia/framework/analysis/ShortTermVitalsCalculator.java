/*
 * Adds short-term vital metrics to a sleep session by averaging readings from resting sessions.
 * addShortTermMetrics computes each average with averageMetric and stores it as an event on the
 * sleep session, which it changes in place. A metric with no positive reading is left out rather
 * than stored as zero.
 */
package com.alvatia.framework.analysis;

import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Session;

import java.util.ArrayList;
import java.util.List;

class ShortTermVitalsCalculator {

    private Session sleepResult;
    private List<Session> restingResults;

    public ShortTermVitalsCalculator(Session sleepResult, List<Session> restingResults) {
        this.sleepResult = sleepResult;
        this.restingResults = restingResults;
    }

    /**
     * restingResults must not be null; an empty list adds no events.
     */
    public void addShortTermMetrics() {
        Float value = averageMetric(restingResults, "resting_heart_rate");
        if (value != null) {
            sleepResult.putEvent("short_term_resting_heart_rate", new Reading(value));
        }
        value = averageMetric(restingResults, "average_respiration_rate");
        if (value != null) {
            sleepResult.putEvent("short_term_average_respiration_rate", new Reading(value));
        }
    }

    // Averages the positive readings of the given metric; null if there are none.
    private Float averageMetric(List<Session> restingResults, String metric) {
        List<Float> vitalValues = new ArrayList<Float>();
        for (Session restingResult : restingResults) {
            Reading vitalReading = restingResult.getEvent(metric);
            if (vitalReading != null) {
                // Zero and negative readings are skipped: readings of 60, 0 and 64 average to 62,
                // not 41.3.
                if (vitalReading.getValue() > 0) {
                    vitalValues.add(vitalReading.getValue());
                }
            }
        }
        if (vitalValues.isEmpty()) {
            return null;
        } else {
            return average(vitalValues);
        }
    }

    private float average(List<Float> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            throw new IllegalArgumentException("Numbers list can neither be null nor empty");
        }
        float sum = 0;
        for (float number : numbers) {
            sum += number;
        }
        // This never divides by zero, because averageMetric calls it only with a non-empty list.
        return sum / numbers.size();
    }

}
