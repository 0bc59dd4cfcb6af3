/*
 * Base of the posted events: each subclass here sets one EventType in its constructor, and
 * EventManager uses that type alone to choose the listeners.
 */
package com.eldaren.email.event;

public abstract class Event{

   public enum EventType{
      ACCOUNT_LOGIN_FAIL,
      SERVER_DISABLED,
      REQUEST_EXCEED_LIMIT,
      CLIENT_CERTIFICATION_ERROR,
      CERTIFICATE_NOT_TRUST,
      OAUTH_LOGIN_REQUIRED,
      ACCOUNT_DELETED,
      MESSAGE_SEND,
      MESSAGE_SEND_FAIL,
      MESSAGE_SEND_CANCEL,
      MESSAGE_SEND_NOT_READY,
      NEW_MESSAGE,
      CONTACT_CHANGE,
      PROXY_SOCKET_TIMEOUT,
      PROVISION_ENFORCE,
      PROVISION_UNSUPPORTED,
      PROVISION_STATUS_CHANGED,
      STORAGE_NOT_ENOUGH,
      ACCOUNT_EMAIL_CHANGED,
      ACCOUNT_SYNC_ERROR,
   }

   private final EventType type;

   protected Event(final EventType type){
      this.type = type;
   }

   public EventType getType(){
      return type;
   }
   
   /**
    * Gives only the bracketed type name, such as [ACCOUNT_DELETED]; subclasses may append their
    * own fields.
    */
   @Override
   public String toString() {
      return "[" + type.name() + "]";
   }
}
