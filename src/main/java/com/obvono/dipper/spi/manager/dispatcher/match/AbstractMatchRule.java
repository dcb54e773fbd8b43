/*
 * Forms a chain of responsibility for finding a ClassLoaderWrapper: each rule tries its own
 * doMatch and, on null, defers to the next rule set through setNextMatchRule.
 */
package com.obvono.dipper.spi.manager.dispatcher.match;

import com.obvono.dipper.spi.classloader.ClassLoaderWrapper;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;

/**
 * @title: AbstractMatchRule
 */
public abstract class AbstractMatchRule {

    protected AbstractMatchRule nextRule;

    public void setNextMatchRule(AbstractMatchRule rule) {
        this.nextRule = rule;
    }

    /**
     * Null means that no rule down the chain matched.
     */
    public ClassLoaderWrapper match(EngineApplyPluginInfo info) {
        ClassLoaderWrapper classLoaderWrapper = doMatch(info);
        if (classLoaderWrapper != null)
            return classLoaderWrapper;
        if (nextRule != null)
            return nextRule.match(info);

        return null;
    }

    protected abstract ClassLoaderWrapper doMatch(EngineApplyPluginInfo info);
}
