package adobe.jdbc.broker;

/**
 * Stands for a driver class in the broker tests: resolveServerAddress("Broker", ...) sends the
 * Broker the location of adobe/jdbc/broker/BrokerDriver.class.
 */
class BrokerDriver {
}
