/*
 * Sorts chat attachments into GIF, FILE, IMAGE or UNKNOWN. Each constant has a lowercase
 * SerializedName for JSON. Companion.valueOfStr maps a file extension string onto those constants.
 * Matching is exact and case-sensitive, and any non-empty string always yields some constant
 * rather than failing.
 */
package pt.norvatra.companyplus.helpers.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Each constant carries a SerializedName annotation with its lowercase string, and UNKNOWN carries the empty
 * string. Renaming a constant leaves that string unchanged.
 */
public enum ChatAttachmentType {
    @SerializedName("gif")
    GIF("gif"),
    @SerializedName("file")
    FILE("file"),
    @SerializedName("image")
    IMAGE("image"),
    @SerializedName("")
    UNKNOWN("");

    /**
     * Static holder so callers can write ChatAttachmentType.Companion.valueOfStr(...).
     */
    public static final Companion Companion = new Companion();

    /**
     * No field keeps the argument, so a constant carries only its name. The JSON string comes from
     * the annotation, not from this value.
     */
    ChatAttachmentType(String type) {
    }

    public static final class Companion {
        private Companion() { }

        // Maps a file extension to an attachment type; any other non-empty value counts as a file
        public static ChatAttachmentType valueOfStr(String value) {
            // A null value skips the switch, because switching on a null String throws
            // NullPointerException. Null then falls to the final return as UNKNOWN.
            if (value != null) {
                // Cases are compared exactly, so case matters. "GIF" has its own case, but "PNG"
                // or "JPG" match nothing and end up as FILE through the fallback below.
                switch (value) {
                    case "tax2016":
                    case "tax2019":
                    case "gadget":
                    case "torrent":
                    case "pkpass":
                    case "plugin":
                    case "tar.gz":
                    case "b":
                    case "c":
                    case "m":
                    case "7z":
                    case "cs":
                    case "db":
                    case "gz":
                    case "js":
                    case "pl":
                    case "py":
                    case "rm":
                    case "sh":
                    case "vb":
                    case "3g2":
                    case "3gp":
                    case "aif":
                    case "apk":
                    case "app":
                    case "asf":
                    case "asp":
                    case "avi":
                    case "bak":
                    case "bat":
                    case "bin":
                    case "cab":
                    case "cbr":
                    case "cer":
                    case "cfg":
                    case "cfm":
                    case "cgi":
                    case "com":
                    case "cpl":
                    case "cpp":
                    case "crx":
                    case "csr":
                    case "css":
                    case "csv":
                    case "cue":
                    case "cur":
                    case "cwg":
                    case "dat":
                    case "dbf":
                    case "dcr":
                    case "deb":
                    case "dll":
                    case "dmg":
                    case "dmp":
                    case "doc":
                    case "drv":
                    case "dtd":
                    case "dwg":
                    case "dxf":
                    case "exe":
                    case "fla":
                    case "flv":
                    case "fnt":
                    case "fon":
                    case "gam":
                    case "gbc":
                    case "ged":
                    case "hqx":
                    case "htm":
                    case "ico":
                    case "ics":
                    case "iff":
                    case "ini":
                    case "iso":
                    case "jar":
                    case "jsp":
                    case "key":
                    case "m3u":
                    case "m4a":
                    case "m4v":
                    case "lnk":
                    case "lua":
                    case "mdb":
                    case "mdf":
                    case "mid":
                    case "mim":
                    case "mp3":
                    case "mp4":
                    case "mov":
                    case "mpa":
                    case "mpg":
                    case "msg":
                    case "msi":
                    case "nes":
                    case "odt":
                    case "otf":
                    case "pdb":
                    case "pdf":
                    case "php":
                    case "pkg":
                    case "pps":
                    case "ppt":
                    case "prf":
                    case "rar":
                    case "rom":
                    case "rpm":
                    case "rss":
                    case "rtf":
                    case "sav":
                    case "sdf":
                    case "sln":
                    case "sql":
                    case "srt":
                    case "swf":
                    case "sys":
                    case "tar":
                    case "tex":
                    case "tif":
                    case "tmp":
                    case "ttf":
                    case "txt":
                    case "uue":
                    case "vcd":
                    case "vcf":
                    case "vob":
                    case "wav":
                    case "wma":
                    case "wmv":
                    case "wpd":
                    case "wps":
                    case "wsf":
                    case "xlr":
                    case "xls":
                    case "xml":
                    case "zip":
                    case "aspx":
                    case "docx":
                    case "html":
                    case "icns":
                    case "java":
                    case "part":
                    case "pptx":
                    case "sitx":
                    case "tiff":
                    case "xlsx":
                    case "zipx":
                    case "accdb":
                    case "class":
                    case "pages":
                    case "swift":
                    case "toast":
                    case "xhtml":
                    case "vcxproj":
                    case "keychain":
                    case "deskthemepack":
                    case "xcodeproj":
                        // Each listed extension gives FILE, which is also what the non-empty
                        // fallback below gives, so "pdf" and an unlisted "heic" get the same
                        // result.
                        return ChatAttachmentType.FILE;
                    // Only "bmp", "png", "jpg" and "jpeg" count as images, all lowercase. "tif"
                    // and "tiff" are in the FILE group above.
                    case "bmp":
                        return ChatAttachmentType.IMAGE;
                    // Both spellings give GIF. Mixed case such as "Gif" does not match and becomes
                    // FILE.
                    case "gif":
                    case "GIF":
                        return ChatAttachmentType.GIF;
                    case "png":
                    case "jpg":
                    case "jpeg":
                        return ChatAttachmentType.IMAGE;
                }
            }
            // Reached for null or for any value with no case. For example, null gives UNKNOWN, ""
            // gives UNKNOWN, and "heic" or "PNG" give FILE.
            return value != null && value.length() > 0 ? ChatAttachmentType.FILE : ChatAttachmentType.UNKNOWN;
        }
    }
}
