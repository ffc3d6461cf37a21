/*
 * Holds one permission code for a grant item, keeping both the grant item object and its id; the
 * two-argument constructor fills the id from the item.
 */
package com.priritia.communication.server.database.hibernate;

/**
 * A permission code attached to a grant item.
 */
public class GrantPermission {
  private Long grantPermissionId;
  private Long grantItemId;
  private GrantItem grantItem;
  private Integer permissionCode;

  public GrantPermission() {
  }

  public GrantPermission(GrantItem grantItem, Integer permissionCode) {
    this.grantItem = grantItem;
    this.permissionCode = permissionCode;
    // The id is read from grantItem here, so grantItem must not be null; if the item has no id
    // yet, grantItemId stays null.
    this.grantItemId = grantItem.getGrantItemId();
  }

  public Long getGrantPermissionId() {
    return grantPermissionId;
  }

  public void setGrantPermissionId(Long grantPermissionId) {
    this.grantPermissionId = grantPermissionId;
  }

  public Long getGrantItemId() {
    return grantItemId;
  }

  public void setGrantItemId(Long grantItemId) {
    this.grantItemId = grantItemId;
  }

  public GrantItem getGrantItem() {
    return grantItem;
  }

  /**
   * This changes only the reference; grantItemId keeps its old value until setGrantItemId is
   * called.
   */
  public void setGrantItem(GrantItem grantItem) {
    this.grantItem = grantItem;
  }

  public Integer getPermissionCode() {
    return permissionCode;
  }

  public void setPermissionCode(Integer permissionCode) {
    this.permissionCode = permissionCode;
  }
}
