/*
 * Saves an uploaded multipart file into a local directory under a random name and returns the URL
 * prefix joined to that name.
 */
package com.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class UploadUtils {

    /**
     * Stores the file under path with a new name and returns url followed by that name.
     */
    public static String upload(MultipartFile file, String path, String url) {
        // The extension comes from the client's file name: photo.png keeps .png, and a name
        // without one gets a bare random name.
        String extension = StringUtils.getFilenameExtension(file.getOriginalFilename());
        // A UUID without dashes is 32 hex characters, so name collisions are practically ruled
        // out.
        String fileName = UUID.randomUUID().toString().replace("-", "") + (extension == null ? "" : "." + extension);
        try {
            Path dir = Paths.get(path).toAbsolutePath();
            // Missing parent directories are created, and an existing directory is left alone.
            Files.createDirectories(dir);
            try (InputStream in = file.getInputStream()) {
                // Without copy options Files.copy fails if the target exists.
                Files.copy(in, dir.resolve(fileName));
            }
        } catch (IOException e) {
            // Rethrown unchecked so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
        // Plain concatenation, so url must end with a separator for the link to resolve.
        return url + fileName;
    }
}
