/*
 * Relays the start notification to the login callback on the main thread when host validation
 * reports success.
 */
package com.eldaren.email.job.login;

class LoginTask$ValidateCallback$2 implements Runnable {
    final LoginTask$ValidateCallback callback;

    LoginTask$ValidateCallback$2(LoginTask$ValidateCallback callback){
        this.callback = callback;
    }
    
    @Override
    public void run() {
        callback.task.callback.onStart();
    }
}
