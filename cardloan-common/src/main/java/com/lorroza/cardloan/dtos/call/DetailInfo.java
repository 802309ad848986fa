/*
 * Lombok @Data holder that keeps every field, times and subtotal included, as raw strings, so
 * comparing or summing them needs parsing first.
 */
package com.lorroza.cardloan.dtos.call;

import lombok.Data;

@Data
public class DetailInfo {
    private String update_time;
    private String place;
    private String peer_place;
    private String other_cell_phone;
    private String subtotal;
    private String start_time;
    private String cell_phone;
    private String init_type;
    private String call_type;
    private String use_time;
}
