package com.ixvovex.logback.appender.decorator;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder class for the logging context for use by {@link DecorateWithThreadLocalAppender}.
 */
public class LoggingThreadLocalHolder {

        /**
         * Each thread sees its own map. There is no initial value, so get() creates one lazily.
         */
        private static final ThreadLocal<Map<String, String>> context = new ThreadLocal<>();

        /**
         * Remove all current logging properties.
         */
        public static void reset() {
            // Replaces the map rather than clearing it, so maps obtained earlier from get() keep
            // their entries.
            context.set( new HashMap<>() );
        }

        /**
         * Adds a logging property for the current thread.
         */
        public static void put( String key, String value ) {
            Map<String, String> map = get();
            map.put( key, value );
        }


        /**
         * Provides the map with logging properties for the current thread.
         *
         * @return map with logging context for this current thread.
         */
        public static Map<String, String> get() {
            if ( context.get() == null ) {
                reset();
            }
            return context.get();
        }

    }
