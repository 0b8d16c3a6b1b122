/*
 * Scans compiled classes for a set of annotation names and indexes each hit by annotation class
 * name. discover builds a class-path discoverer over the context path and registers one listener
 * per scope. Each listener turns a hit into an AnnotationInfo and stores it in annotationsMap
 * through addToAnnotations. get then filters the stored entries by class hierarchy. The map is the
 * only mutable state: discover adds to it, refresh clears it and scans again, and release clears
 * it.
 */
package com.quatator.annotation;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.FileDirectory;
import com.impetus.annovention.Discoverer;
import com.impetus.annovention.Filter;
import com.impetus.annovention.listener.ClassAnnotationDiscoveryListener;
import com.impetus.annovention.listener.FieldAnnotationDiscoveryListener;
import com.impetus.annovention.listener.MethodAnnotationDiscoveryListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnnotationProvider implements IResourceDestroyer {

    private static final Logger LOGGER = LoggingManager.getLogger(AnnotationProvider.class.getPackage().getName());

    /**
     * Keyed by annotation class name. The values are sets, so the same class, member and
     * annotation found twice is kept once.
     */
    private final Map<String, Set<AnnotationInfo>> annotationsMap = new HashMap<String, Set<AnnotationInfo>>();

    /**
     * Holds the core names followed by the configured ones. All three listeners hand this same
     * array to the scanner as the names to report.
     */
    private final String[] annotationsOfInterest;

    private final String annotatedClassesPath;

    /**
     * Takes the extra annotation names from the tokens of the
     * "application.annotations_of_interest" property.
     */
    public AnnotationProvider(final String theAnnotatedClassesPath) {
        this(theAnnotatedClassesPath,
                AppProperties.getAppProperties().getPropertyAsTokens("application.annotations_of_interest", null,
                        false));
    }

    public AnnotationProvider(final String theAnnotatedClassesPath,
            final List<String> theAnnotationsOfInterest) {
        // Core annotations always go in ahead of the supplied names, so a caller cannot leave them
        // out.
        List<String> annotationsInterestedIn = new ArrayList<String>();
        annotationsInterestedIn.addAll(CoreAnnotations.get());
        annotationsInterestedIn.addAll(theAnnotationsOfInterest);
        annotationsOfInterest = ArrayHelper.copyToArray(annotationsInterestedIn, String.class);
        annotatedClassesPath = theAnnotatedClassesPath;
    }

    /**
     * Creates the set for an annotation name on its first hit. A repeated hit with equal fields
     * leaves the set unchanged but is still logged.
     */
    private void addToAnnotations(final AnnotationInfo annotation) {
        Set<AnnotationInfo> annotations = annotationsMap.get(annotation.getAnnotationClassName());
        if (annotations == null) {
            annotations = new HashSet<AnnotationInfo>();
            annotationsMap.put(annotation.getAnnotationClassName(), annotations);
        }
        annotations.add(annotation);
        LOGGER.info("Annotation of interest loaded: " + annotation.toString());
    }

    /**
     * Records class-level hits, with both member names null.
     */
    private class ClassAnnotationDiscoveryListenerImpl implements ClassAnnotationDiscoveryListener {

        @Override
        public String[] supportedAnnotations() {
            return annotationsOfInterest;
        }

        @Override
        public void discovered(final String clazz, final String annotation) {
            AnnotationInfo info = new AnnotationInfo(AnnotationInfo.Scope.CLASS, clazz, annotation, null, null);
            addToAnnotations(info);
        }

    }

    /**
     * Records field hits, with the method name null.
     */
    private class FieldAnnotationDiscoveryListenerImpl implements FieldAnnotationDiscoveryListener {

        @Override
        public String[] supportedAnnotations() {
            return annotationsOfInterest;
        }

        @Override
        public void discovered(final String clazz, final String field, final String annotation) {
            AnnotationInfo info = new AnnotationInfo(AnnotationInfo.Scope.FIELD, clazz, annotation, null, field);
            addToAnnotations(info);
        }

    }

    /**
     * Records method hits, with the field name null.
     */
    private class MethodAnnotationDiscoveryListenerImpl implements MethodAnnotationDiscoveryListener {

        @Override
        public String[] supportedAnnotations() {
            return annotationsOfInterest;
        }

        @Override
        public void discovered(final String clazz, final String method, final String annotation) {
            AnnotationInfo info = new AnnotationInfo(AnnotationInfo.Scope.METHOD, clazz, annotation, method, null);
            addToAnnotations(info);
        }

    }

    /**
     * Tells the scanner both where to look (findResources) and which files to read (getFilter).
     */
    private static class MyClasspathDiscoverer extends Discoverer {

        private static final class FilterImpl implements Filter {

            private final List<String> acceptedPackages;

            // Turns path separators into dots so class file paths can be matched against package names
            private final Pattern slashToDotReplacer = Pattern.compile("['\\\\','/']");

            private FilterImpl(final List<String> theAcceptedPackages) {
                acceptedPackages = theAcceptedPackages;
                LOGGER.info("Annotation discovery Java package search path: " + acceptedPackages);
            }

            /**
             * Only .class entries are considered. Example: "com/quatator/x/Foo.class" becomes
             * "com.quatator.x.Foo.class", which is then matched against the accepted packages.
             */
            @Override
            public final boolean accepts(final String filename) {
                String normalizedFileName = filename;
                if (normalizedFileName.endsWith(".class")) {
                    Matcher matcher = slashToDotReplacer.matcher(normalizedFileName);
                    normalizedFileName = matcher.replaceAll(".");
                    if (acceptScan(normalizedFileName)) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Uses a substring test rather than a prefix test, so a dotted path that contains an
             * accepted package anywhere is scanned, e.g. "lib.com.quatator.a.B.class". An empty
             * package list accepts nothing.
             */
            private boolean acceptScan(final String className) {
                boolean accepted = false;
                for (String acceptedPackage : acceptedPackages) {
                    if (className.contains(acceptedPackage)) {
                        accepted = true;
                        break;
                    }
                }

                return accepted;
            }
        }

        private final Filter filter;

        private final File applicationContext;

        /**
         * findResources uses the "classes" and "lib" children of this path.
         */
        public MyClasspathDiscoverer(final String theContextPath) {
            applicationContext = new File(theContextPath);
            LOGGER.info("Application context: " + applicationContext);
            // If the property is not set, scanning is limited to names containing
            // "com.quatator".
            List<String> annotationSearchPath =
                    AppProperties.getAppProperties().getPropertyAsTokens(
                            "application.annotation_search_package_path", "com.quatator", true);
            filter = new FilterImpl(annotationSearchPath);
        }

        /**
         * Adds only files that exist; the result tells whether the file was added.
         */
        private boolean addFileToURLList(final List<URL> list, final File f) throws MalformedURLException {
            if (f.exists()) {
                LOGGER.config("Adding " + f.getAbsolutePath() + " to annotation search list");
                list.add(f.toURI().toURL());
                return true;
            } else {
                LOGGER.config("Ignoring " + f.getAbsolutePath() + " in annotation search list");
            }

            return false;
        }

        /**
         * Looks first in the context's "classes" directory and at each entry read from its "lib"
         * directory. A malformed URL at this stage is logged, and the URLs gathered so far are
         * kept.
         */
        @Override
        public final URL[] findResources() {
            List<URL> list = new ArrayList<URL>();
            File webInfLib = new File(applicationContext, "lib");
            File webInfClasses = new File(applicationContext, "classes");

            try {
                if (webInfClasses.exists()) {
                    addFileToURLList(list, webInfClasses);
                }

                if (webInfLib.exists()) {
                    File[] jars = FileDirectory.read(webInfLib.getAbsolutePath(),
                            false,
                            false,
                            null,
                            null);
                    for (File f : jars) {
                        addFileToURLList(list, f);
                    }
                }
            } catch (MalformedURLException e) {
                ExceptionLogger.log(e, this.getClass(), "findResources");
            }

            // Falls back to every existing java.class.path entry only when the first stage found
            // nothing. Example: a context path with neither child directory leaves the list empty,
            // so a plain command-line run scans its own class path. Here a malformed URL aborts
            // with IllegalArgumentException.
            if (list.isEmpty()) {
                String classpath = System.getProperty("java.class.path");
                StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);

                while (tokenizer.hasMoreTokens()) {
                    String path = tokenizer.nextToken();
                    File fp = new File(path);
                    try {
                        addFileToURLList(list, fp);
                    } catch (MalformedURLException e) {
                        ExceptionLogger.log(e, this.getClass(), "findResources");
                        throw new IllegalArgumentException(e);
                    }
                }
            }

            LOGGER.info("Search resources URL array: " + list);
            return ArrayHelper.copyToArray(list, URL.class);
        }

        @Override
        public final Filter getFilter() {
            return filter;
        }
    }

    public void discover() {
        // A new discoverer is built on each call, so it reads the search-path property again each
        // time.
        Discoverer discoverer = new MyClasspathDiscoverer(annotatedClassesPath);

        discoverer.addAnnotationListener(new ClassAnnotationDiscoveryListenerImpl());
        discoverer.addAnnotationListener(new FieldAnnotationDiscoveryListenerImpl());
        discoverer.addAnnotationListener(new MethodAnnotationDiscoveryListenerImpl());

        // Hits reach the listeners during this call, so annotationsMap is filled when it returns.
        // Calling discover again without clearing adds to the existing sets.
        discoverer.discover(true, false, false, true, true);

        LOGGER.info(toString());
    }

    /**
     * Returns a new set each time, empty for an unknown annotation name. Each candidate's class is
     * loaded by name through inheritsFrom, so a class that cannot be loaded shows up as
     * IllegalStateException. Because inheritsFrom never matches Object, passing Object.class or
     * null gives an empty set.
     */
    public Set<AnnotationInfo> get(final String annotationName, final Class<?> classTypeFilter) {
        Set<AnnotationInfo> annotations = new HashSet<AnnotationInfo>();
        Set<AnnotationInfo> rawAnnotations = annotationsMap.get(annotationName);
        if (rawAnnotations != null) {
            for (AnnotationInfo annotationInfo : rawAnnotations) {
                if (annotationInfo.inheritsFrom(classTypeFilter)) {
                    annotations.add(annotationInfo);
                }
            }
        }

        return annotations;
    }

    @Override
    public void release() throws APException {
        // The provider stays usable after this; discover or refresh can fill the map again.
        annotationsMap.clear();
    }

    public void refresh() {
        // Clearing first drops entries for annotations that are no longer present; otherwise they
        // would remain beside the new results.
        annotationsMap.clear();
        discover();
    }

    @Override
    public String toString() {
        return "AnnotationProvider [annotationsMap=" + annotationsMap + ", annotationsOfInterest="
                + Arrays.toString(annotationsOfInterest) + ", annotatedClassesPath=" + annotatedClassesPath + "]";
    }

}
