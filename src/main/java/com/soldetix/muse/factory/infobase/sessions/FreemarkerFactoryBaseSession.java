/*
 * Installs a Freemarker-based FactorySessionOutput at construction, satisfying the cast that the
 * inherited display methods rely on.
 */
package com.soldetix.muse.factory.infobase.sessions;

import com.soldetix.muse.factory.infobase.output.FactoryFreemarkerOutput;
import com.soldetix.muse.factory.infobase.output.FactorySessionOutput;

public class FreemarkerFactoryBaseSession extends FactoryBaseSession
{

    public FreemarkerFactoryBaseSession()
    {
        super();
        FactorySessionOutput output = new FactoryFreemarkerOutput(this);
        setSessionOutput(output);
    }
}
