/*
 * Stand-in for the directory chooser library's config, which no registry here serves: it holds
 * the initial folder and whether read-only folders may be chosen, which DirectoryChooserFragment
 * reads.
 */
package net.rdrei.android.dirchooser;

public class DirectoryChooserConfig {
    final boolean allowReadOnlyDirectory;
    final String initialDirectory;

    private DirectoryChooserConfig(Builder builder) {
        allowReadOnlyDirectory = builder.allowReadOnlyDirectory;
        initialDirectory = builder.initialDirectory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean allowReadOnlyDirectory;
        private String initialDirectory = "/";

        /**
         * The stand-in makes no new folders, so the suggested name is not kept.
         */
        public Builder newDirectoryName(String name) {
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allow) {
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            allowReadOnlyDirectory = allow;
            return this;
        }

        public Builder initialDirectory(String directory) {
            initialDirectory = directory;
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }
    }
}
