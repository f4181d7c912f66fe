package com.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.web.multipart.MultipartFile;

public class UploadUtil {

    /**
     * Stores the file as uploadPath + fileDir + the file's name, the path the caller records.
     */
    public static void uploadImage(String uploadPath, String fileDir, MultipartFile file) throws IOException {
        Path target = Paths.get(uploadPath + fileDir + file.getName()).toAbsolutePath();
        Files.createDirectories(target.getParent());
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
