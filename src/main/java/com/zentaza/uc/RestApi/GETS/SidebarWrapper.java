/*
 * Holds sidebar entries and looks one up by _id. Each SidebarContent can carry info, directory and
 * picture arrays of SidebarDisplayContent, which can nest further phoneContent entries.
 */
package com.zentaza.uc.RestApi.GETS;

public class SidebarWrapper {
    public SidebarContent[] sideBar;

    public SidebarWrapper(SidebarContent[] sideBar) {
        this.sideBar = sideBar;
    }

    /**
     * Scans the whole array without stopping, so when ids repeat the last match wins; it returns
     * null when nothing matches, and sideBar and every _id must be non-null.
     */
    public SidebarContent getById(String id) {
        SidebarContent ret = null;
        for (SidebarContent s : sideBar) {
            if (s._id.equals(id)) {
                ret = s;
            }
        }
        return ret;
    }

    public class SidebarContent {
        public String _id;
        public String url;
        public String label;
        public String type;
        public String textColor;
        public SidebarDisplayContent[] infoContent;
        public SidebarDisplayContent[] directoryContent;
        public SidebarDisplayContent[] pictureContent;

        /**
         * Sets only id, label, type and textColor, so url and the three content arrays stay null
         * until assigned.
         */
        public SidebarContent(String _id, String label, String type, String textColor) {
            this._id = _id;
            this.label = label;
            this.type = type;
            this.textColor = textColor;
        }
    }

    public class SidebarDisplayContent {
        public String type;
        public String banner;
        public String color;
        public String label;
        public String text;
        public String textColor;
        public String link;
        public String name;
        public String image;
        public String phone;
        public String email;
        public String address;
        public SidebarDisplayContent[] phoneContent;
        public String tagColor;
    }
}
