/*
 * Loads four RSA key texts, a local pair and a face pair, from paths given in properties. This
 * happens when Spring calls afterPropertiesSet after injecting the @Value paths. readKeyFromFile
 * turns each file into one line of key body, and the getters return these strings. The getters
 * return null until that callback has run.
 */
package com.lorroza.cardloan.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RsaConfig implements InitializingBean {

    @Value("${rsa.local.private}")
    private String localPriKeyPath;

    @Value("${rsa.local.public}")
    private String localPubKeyPath;

    @Value("${rsa.face.private}")
    private String facePriKeyPath;

    @Value("${rsa.face.public}")
    private String facePubKeyPath;

    private String rsaLocalPrivateKey;
    private String rsaLocalPublicKey;
    private String rsaFacePrivateKey;
    private String rsaFacePublicKey;

    public String getRsaLocalPrivateKey() {
        return rsaLocalPrivateKey;
    }

    public String getRsaLocalPublicKey() {
        return rsaLocalPublicKey;
    }

    public String getRsaFacePrivateKey() {
        return rsaFacePrivateKey;
    }

    public String getRsaFacePublicKey() {
        return rsaFacePublicKey;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        rsaLocalPrivateKey = readKeyFromFile(localPriKeyPath);
        rsaLocalPublicKey = readKeyFromFile(localPubKeyPath);
        rsaFacePrivateKey = readKeyFromFile(facePriKeyPath);
        rsaFacePublicKey = readKeyFromFile(facePubKeyPath);
    }

    private String readKeyFromFile(String file) {
        boolean classpathFile = false;
        // Any other path is read from the file system. With the prefix, a path such as
        // classpath:keys/a.pem is cut after its 10 characters to keys/a.pem.
        // Class.getResourceAsStream then resolves that relative to this class's package, unless
        // the remainder starts with '/'.
        if(file.startsWith("classpath:")) {
            classpathFile = true;
        }
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(classpathFile ?
                        RsaConfig.class.getResourceAsStream(file.substring(10)) : new FileInputStream(new File(file))))) {
            String readLine = null;
            StringBuilder sb = new StringBuilder();
            while ((readLine = br.readLine()) != null) {
                // 跳过空行和 "-----BEGIN/END" 标记行
                if (readLine.isEmpty() || readLine.charAt(0) == '-') {
                    continue;
                } else {
                    // Lines are joined with no separator, so a key body split over several lines
                    // becomes one continuous string.
                    sb.append(readLine);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a missing classpath resource, stops the startup.
            throw new IllegalStateException("无法读取密钥文件: " + file, e);
        }
    }
}
