package com.eldaren.email.protocol.mail;

import java.util.ArrayList;

/**
 * Class utilized to signify what items of a message or messages to fetch.
 */
public class FetchProfile extends ArrayList<Fetchable> {

}
