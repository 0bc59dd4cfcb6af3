/*
 * Abstract base for body parts that adds nothing beyond Part itself.
 */
package com.eldaren.email.protocol.mail;

public abstract class BodyPart implements Part {

}
