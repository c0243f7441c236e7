package com.soldetix.muse.factory.infobase.sessions;

import com.soldetix.muse.factory.infobase.output.FactoryFreemarkerOutput;
import com.soldetix.muse.factory.infobase.output.FactorySessionOutput;

/**
 * <code>LocalFreemarkerInfobaseSession</code> is an extension of <code>LocalInfobaseSession</code>
 * whose output is produced through Freemarker.
 */
public class LocalFreemarkerInfobaseSession extends LocalInfobaseSession {
   /**
    * Creates a new LocalFreemarkerInfobaseSession object.
    */
   public LocalFreemarkerInfobaseSession() {
      super();
      // The output holds a reference to this session, so it is created only after the base session
      // constructor has run.
      FactorySessionOutput output = new FactoryFreemarkerOutput(this);

      setSessionOutput(output);
   }
}
