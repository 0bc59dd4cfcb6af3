/*
 * Keeps one PopClient per POP3 account in a static map, so a connection can pass from one job to
 * the next. takeClient hands out the cached client or makes a new one, and putClient stores a
 * client for reuse.
 */
package com.eldaren.email.job.pop;

import com.eldaren.email.job.ClientFactory;
import com.eldaren.email.model.Account.Pop3Account;
import com.eldaren.email.pop.PopClient;

import java.util.HashMap;
import java.util.Map;

public class PopClientHolder{
  private static Map<Pop3Account, PopClient> clients
      = new HashMap<Pop3Account, PopClient>();

  public static void putClient(Pop3Account account, PopClient client){
    clients.put(account, client);
  }

  public static PopClient takeClient(Pop3Account account){
    // Removing the entry means a client is held by only one caller until putClient stores it
    // again.
    PopClient client = clients.remove(account);
    if(client == null){
      // No cached client, so ClientFactory builds a new one with true as its flag.
      return (PopClient) ClientFactory
          .createClient(account, true);
    }
    return client;
  }

  public static void closeClient(Pop3Account account){
    PopClient client = clients.remove(account);
    if(client != null){
      client.close();
    }
  }
}
