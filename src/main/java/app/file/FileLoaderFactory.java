/*
 * Decodes File data for the image-loading library. Every file is accepted and wrapped unchanged in
 * a FileResource, with width, height and options ignored.
 */
package app.file;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

public class FileLoaderFactory implements ResourceDecoder {
    @Override
    public Resource decode(Object data, int width, int height, Options options) {
        // Data that is not a File throws ClassCastException here.
        return loadResource((File) data, width, height, options);
    }

    @Override
    public boolean handles(Object data, Options options) {
        return canDecode((File) data, options);
    }

    public Resource loadResource(File file, int width, int height, Options options) {
        return new FileResource(file);
    }

    public boolean canDecode(File file, Options options) {
        return true;
    }
}
