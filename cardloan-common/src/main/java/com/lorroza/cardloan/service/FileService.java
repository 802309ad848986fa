/*
 * Contract for storing an uploaded multipart file and returning its path.
 */
package com.lorroza.cardloan.service;

import java.nio.file.Path;

import org.springframework.web.multipart.MultipartFile;

public interface FileService {

    public Path upload(MultipartFile file);
}
