package app.file;

import java.io.File;

import com.bumptech.glide.load.resource.SimpleResource;

/**
 * A resource wrapping a {@link File}.
 */
public class FileResource extends SimpleResource {
    /**
     * Only holds the File object; nothing is read from disk here.
     */
    public FileResource(File resource) {
        super(resource);
    }
}
