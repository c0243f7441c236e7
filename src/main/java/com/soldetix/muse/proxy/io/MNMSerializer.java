package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.IOException;

import org.apache.commons.jcs.utils.serialization.StandardSerializer;

/**
 * This class is an extension on the {@link StandardSerializer} and overrides the instance of the deSerialize method.
 */

public class MNMSerializer extends StandardSerializer {

    /**
     * Overrides the method in {@link StandardSerializer} class in order to supply a class loader when none is given.
     * A null class loader is replaced by the class loader that MNM gets from the FilterManager class.
     *
     * @see org.apache.commons.jcs.utils.serialization.StandardSerializer#deSerialize(byte[], java.lang.ClassLoader)
     */
    @Override
    public <T> T deSerialize( byte[] data, ClassLoader loader ) throws IOException, ClassNotFoundException {
        if (loader == null) {
            // A null loader is replaced with the filter manager's loader so classes it loads can
            // be resolved when read back.
            return super.deSerialize(data, MuseProxy.getFilterManager().getClassLoader());
        } else {
            return super.deSerialize(data, loader);
        }
    }
}
