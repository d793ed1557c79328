/*
 * Holds the four values that uploadFile writes into the file part's header and body. The fields
 * are final, so a FormFile cannot change once built.
 */
package com.elterel.packageview.functions;

import java.io.File;

/**
 * One file part of a multipart/form-data upload: the file name sent, the file itself, the form
 * field it goes under and its content type.
 */
public class FormFile {
    final String filename;
    final File file;
    final String parameterName;
    final String contentType;

    public FormFile(String filename, File file, String parameterName, String contentType) {
        this.filename = filename;
        this.file = file;
        this.parameterName = parameterName;
        this.contentType = contentType;
    }
}
