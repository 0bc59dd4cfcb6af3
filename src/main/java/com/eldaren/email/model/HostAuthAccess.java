/*
 * Package-private interface that adds nothing to EntityListener.
 */
package com.eldaren.email.model;

import com.eldaren.email.sync.model.EntityListener;

interface HostAuthAccess extends EntityListener {
}
