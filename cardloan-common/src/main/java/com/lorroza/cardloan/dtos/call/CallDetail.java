/*
 * A call date with its list of DetailInfo entries, with Lombok-generated accessors.
 */
package com.lorroza.cardloan.dtos.call;

import java.util.List;

import lombok.Data;

@Data
public class CallDetail {
    private String call_date;
    private List<DetailInfo> detail;
}
