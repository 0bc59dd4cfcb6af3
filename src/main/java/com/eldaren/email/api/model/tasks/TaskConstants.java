/*
 * Declares no members, so it holds no constants as written.
 */
package com.eldaren.email.api.model.tasks;

public class TaskConstants {
}
