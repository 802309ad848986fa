/*
 * Carries one user's application record as plain string fields: ids, identity, phone, contacts,
 * employer, device, location and ID photos. Lombok's @Data generates getters, setters, equals,
 * hashCode and toString over every field.
 */
package com.lorroza.cardloan.dtos;

import lombok.Data;

@Data
public class Contact {
    private String userId;
    private String applyId;
    private String sourceOrderId;
    private String userName;
    private String identityNo;
    private String phone;
    private String cityCode;
    private String residentialAddress;
    private String contactRelation;
    private String contactPhone;
    private String contactName;
    private String usuallyContactRelation;
    private String usuallyContactPhone;
    private String usuallyContactName;
    /**
     * Photos are held as Base64 text, and the generated toString prints it in full.
     */
    private String frontalPhotoBase64;
    private String reversePhotoIdBase64;
    private String holdPhotoIdBase64;
    private String lng;
    private String lat;
    private String ip;
    private String imei;
    private String clientType;
    private String timestamp;
    private String workOrganization;
    private String organizationPhone;
    private String organizationAddress;

}
