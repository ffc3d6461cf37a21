package lorlelin.communication.monitor.admin;

/**
 * The mail manager slot of ConnectionServerAdmin. Nothing in the admin server creates or calls
 * one yet; the field stays null.
 */
public class MailManager {
}
