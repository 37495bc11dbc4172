/*
 * Keeps a rule's state in private fields that Gson reads and writes directly when ConfigManager
 * stores rules and RulesProvider hands them to the module.
 */
package com.bralanix.forwarder.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Forwards what is posted in the source group to each target group while enabled. */
public final class ForwardRule {
    /**
     * Each new rule gets a random id, which Gson overwrites with the stored one when reading.
     */
    private String id = UUID.randomUUID().toString();
    private GroupInfo sourceGroup;
    private List<GroupInfo> targetGroups = new ArrayList<>();
    private boolean enabled = true;

    public String getId() {
        return id;
    }

    public GroupInfo getSourceGroup() {
        return sourceGroup;
    }

    public void setSourceGroup(GroupInfo sourceGroup) {
        this.sourceGroup = sourceGroup;
    }

    /**
     * Returns the rule's own list, so changes made through it change the rule.
     */
    public List<GroupInfo> getTargetGroups() {
        return targetGroups;
    }

    public void setTargetGroups(List<GroupInfo> targetGroups) {
        this.targetGroups = targetGroups;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
