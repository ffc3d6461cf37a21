/*
 * Marker interface that adds no methods to PririTiaFileAction; implementing it, as
 * MoveChangeNotification does, only tags an action as a change notification.
 */
package com.priritia.fileSystem.priritiaFileAction;

public interface PririTiaChangeNotification extends PririTiaFileAction {

}
