/*
 * Factory contract for blank meta objects, with one create method for each of ten entity kinds,
 * from account to contact. Callers receive interface types, so repositories that cast to concrete
 * classes such as AccountMeta rely on implementations returning those classes.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.model.meta.IBodyMeta;
import com.eldaren.email.model.meta.IContactMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.model.meta.ITaskMeta;

public interface MetaProvider {
    IAccountMeta createAccountMeta(); 

    IHostAuthMeta createHostAuthMeta(); 

    IPolicyMeta createPolicyMeta();

    IMailboxMeta createMailboxMeta(); 

    IMessageMeta createMessageMeta(); 

    IBodyMeta createBodyMeta(); 

    IAttachmentMeta createAttachmentMeta(); 

    ITaskMeta createTaskMeta(); 
    
    IOperationMeta createOperationMeta();
    
    IContactMeta createContactMeta();
}
