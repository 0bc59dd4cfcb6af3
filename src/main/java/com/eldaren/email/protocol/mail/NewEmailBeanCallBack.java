/*
 * Progress callback that also receives EmailBean objects, one per onNewEmailBean call.
 */
package com.eldaren.email.protocol.mail;

import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.utils.email.ProgressCallback;

public  interface NewEmailBeanCallBack extends ProgressCallback{
    void onNewEmailBean(EmailBean emailBean);
}
