/*
 * Nested mapping from a Message element down through Pack, File and FileInfolist to one Item. Any
 * missing level gives null at that getter, so callers check each step before going deeper. Unknown
 * elements are ignored at every level.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * NCG录像查询的一条消息：Pack/File/FileInfolist/Item
 */
@Root(strict = false)
public class Message {
    @Element(required = false)
    private Pack Pack;

    public Pack getPack() {
        return Pack;
    }

    @Root(strict = false)
    public static class Pack {
        @Element(required = false)
        private File File;

        public File getFile() {
            return File;
        }
    }

    @Root(strict = false)
    public static class File {
        @Element(required = false)
        private FileInfolist FileInfolist;

        public FileInfolist getFileInfolist() {
            return FileInfolist;
        }
    }

    @Root(strict = false)
    public static class FileInfolist {
        /**
         * Mapped as a single element, not a list.
         */
        @Element(required = false)
        private MagMessageNcgItem Item;

        public MagMessageNcgItem getItem() {
            return Item;
        }
    }
}
