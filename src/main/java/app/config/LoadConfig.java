package app.config;

/**
 * The loading configuration that a DataLoader hands to its jobs and a geodata database hands to
 * its tile loader; it carries no settings of its own.
 */
public class LoadConfig {
}
