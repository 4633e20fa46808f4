package com.torsazo.log;

/**
 * Builders for the common events of one module: page views ("page_view"), button clicks
 * ("click") and simple events named by their key. Every event carries the module and the tag of
 * the factory that built it.
 */
public class CommonTrack {

    public static class BuilderFactory {
        private final Analytics analytics;
        private final String module;
        private final String tag;

        private BuilderFactory(Analytics analytics, String module, String tag) {
            this.analytics = analytics;
            this.module = module;
            this.tag = tag;
        }

        public static BuilderFactory with(Analytics analytics, String module, String tag) {
            return new BuilderFactory(analytics, module, tag);
        }

        public ViewBuilder view() {
            return new ViewBuilder(this);
        }

        public ClickBuilder click() {
            return new ClickBuilder(this);
        }

        public SimpleBuilder simple() {
            return new SimpleBuilder(this);
        }

        private void track(String event, Properties properties) {
            properties.put("module", module);
            properties.put("tag", tag);
            analytics.track(event, properties);
        }
    }

    public static class ViewBuilder {
        private final BuilderFactory factory;
        private final Properties properties = new Properties();

        private ViewBuilder(BuilderFactory factory) {
            this.factory = factory;
        }

        public ViewBuilder page(String page) {
            properties.put("page", page);
            return this;
        }

        /** Wall-clock milliseconds when the page was entered. */
        public ViewBuilder startTime(long startTimeMillis) {
            properties.put("start_time", startTimeMillis);
            return this;
        }

        /** Milliseconds the page was visible. */
        public ViewBuilder duration(long durationMillis) {
            properties.put("duration", durationMillis);
            return this;
        }

        public ViewBuilder category(String category) {
            properties.put("category", category);
            return this;
        }

        public void track() {
            factory.track("page_view", properties);
        }
    }

    public static class ClickBuilder {
        private final BuilderFactory factory;
        private final Properties properties = new Properties();

        private ClickBuilder(BuilderFactory factory) {
            this.factory = factory;
        }

        public ClickBuilder page(String page) {
            properties.put("page", page);
            return this;
        }

        public ClickBuilder button(String button) {
            properties.put("button", button);
            return this;
        }

        public ClickBuilder category(String category) {
            properties.put("category", category);
            return this;
        }

        public void track() {
            factory.track("click", properties);
        }
    }

    public static class SimpleBuilder {
        private final BuilderFactory factory;
        private final Properties properties = new Properties();
        private String key;

        private SimpleBuilder(BuilderFactory factory) {
            this.factory = factory;
        }

        /** The event name; required. */
        public SimpleBuilder key(String key) {
            this.key = key;
            return this;
        }

        /** Copied, so the caller's properties stay as they are. */
        public SimpleBuilder extras(Properties extras) {
            if (extras != null) {
                properties.putAll(extras);
            }
            return this;
        }

        public void track() {
            if (key == null) {
                throw new IllegalStateException("A simple event needs a key");
            }
            factory.track(key, properties);
        }
    }
}
