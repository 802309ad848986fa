/*
 * One contact entry, a name and a phone number, with Lombok-generated accessors.
 */
package com.lorroza.cardloan.dtos;

import lombok.Data;

@Data
public class PhoneList {
    private String contactName;
    private String phone;
}
