/*
 * Three permission kinds: camera, gallery and document.
 */
package pt.norvatra.companyplus.helpers.enums;

public enum PermissionType {
    CAMERA_PERMISSION,
    GALLERY_PERMISSION,
    DOCUMENT_PERMISSION
}
