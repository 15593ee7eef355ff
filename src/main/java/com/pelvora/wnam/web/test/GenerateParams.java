/*
 * Holds the generation request's parameters as nullable Integers, bound by Spring from the POST to
 * fillDatabase and read by FillDbController.generate.
 */
package com.pelvora.wnam.web.test;

public class GenerateParams {

    /**
     * Total clients to generate, spread over the leaf clients; fillDatabase requires 1 to 25000.
     */
    private Integer numClients;
    /**
     * Depth of the top client tree built by createTopClients; values up to 2 give a single root.
     */
    private Integer clientLevels;
    /**
     * Sites per generated client; any positive value requires numServers of at least 1.
     */
    private Integer numSites;
    private Integer numServers;
    /**
     * Template limit given to each generated manager user.
     */
    private Integer numPages;
    private Integer numManagers;
    /**
     * Total customers, divided evenly over all sites of all clients and rounded.
     */
    private Integer numCustomers;
    /**
     * Sessions made for each customer; this also sets the offset of the customer's address.
     */
    private Integer numSessions;

    public Integer getNumClients() {
        return numClients;
    }

    public void setNumClients(Integer numClients) {
        this.numClients = numClients;
    }

    public Integer getClientLevels() {
        return clientLevels;
    }

    public void setClientLevels(Integer clientLevels) {
        this.clientLevels = clientLevels;
    }

    public Integer getNumSites() {
        return numSites;
    }

    public void setNumSites(Integer numSites) {
        this.numSites = numSites;
    }

    public Integer getNumServers() {
        return numServers;
    }

    public void setNumServers(Integer numServers) {
        this.numServers = numServers;
    }

    public Integer getNumPages() {
        return numPages;
    }

    public void setNumPages(Integer numPages) {
        this.numPages = numPages;
    }

    public Integer getNumManagers() {
        return numManagers;
    }

    public void setNumManagers(Integer numManagers) {
        this.numManagers = numManagers;
    }

    public Integer getNumCustomers() {
        return numCustomers;
    }

    public void setNumCustomers(Integer numCustomers) {
        this.numCustomers = numCustomers;
    }

    public Integer getNumSessions() {
        return numSessions;
    }

    public void setNumSessions(Integer numSessions) {
        this.numSessions = numSessions;
    }


    @Override
    public String toString() {
        // Null fields print as null.
        final StringBuilder sb = new StringBuilder("GenerateParams{");
        sb.append("numClients=").append(numClients);
        sb.append(", clientLevels=").append(clientLevels);
        sb.append(", numSites=").append(numSites);
        sb.append(", numServers=").append(numServers);
        sb.append(", numPages=").append(numPages);
        sb.append(", numManagers=").append(numManagers);
        sb.append(", numCustomers=").append(numCustomers);
        sb.append(", numSessions=").append(numSessions);
        sb.append('}');
        return sb.toString();
    }
}
