/*
 * Plain data holder; Lombok's @Data generates its accessors, equals, hashCode and toString, and it
 * pairs identifiers with numeric scores and thresholds.
 */
package com.lorroza.cardloan.dtos;

import lombok.Data;

@Data
public class FaceInfo {
    private String userId;
    private String applyId;
    private String sourceOrderId;
    private String requestId;
    /**
     * Unset primitive fields read as 0, so an absent value looks the same as a real zero.
     */
    private int timeUsed;
    private int faceReplaced;
    private double maskConfidence;
    private double maskThreshold;
    private double screenReplayConfidence;
    private double screenReplayThreshold;
    private double syntheticFaceConfidence;
    private double syntheticFaceThreshold;
    private int idAttacked;
    private int idPhotoMonochrome;
    private double confidence;
    private double e3;
    private double e4;
    private double e5;
    private double e6;
}
