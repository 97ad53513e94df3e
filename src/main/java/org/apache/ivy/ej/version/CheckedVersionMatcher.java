/*
 * Wraps another VersionMatcher and passes every ModuleRevisionId through
 * IvyEJHelper.getExactRevisionId before forwarding isDynamic, accept, needModuleDescriptor and
 * compare. Found descriptors and the static comparator are forwarded unchanged. Instances come
 * only from of(), because the constructor is private.
 */
package org.apache.ivy.ej.version;

import java.util.Comparator;

import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.ej.IvyEJHelper;
import org.apache.ivy.plugins.IvySettingsAware;
import org.apache.ivy.plugins.version.VersionMatcher;

/**
 * A wrapper that hands the exact revision ids of the given module revisions to the delegate
 * version matcher.
 */
public class CheckedVersionMatcher implements VersionMatcher, IvySettingsAware {

    private final VersionMatcher delegate;


    /**
     * Each call builds a new wrapper. Wrapping a wrapper is allowed and converts the ids twice.
     */
    public static VersionMatcher of(VersionMatcher vm) {
        return new CheckedVersionMatcher(vm);
    }

    private CheckedVersionMatcher(VersionMatcher vm) {
        this.delegate = vm;
    }

    /**
     * Settings are silently dropped when the delegate is not IvySettingsAware.
     */
    @Override
    public void setSettings(IvySettings settings) {
        if (delegate instanceof IvySettingsAware) {
            ((IvySettingsAware) delegate).setSettings(settings);
        }
    }


    @Override
    public boolean isDynamic(ModuleRevisionId askedMrid) {
        return delegate.isDynamic(IvyEJHelper.getExactRevisionId(askedMrid));
    }

    @Override
    public boolean accept(ModuleRevisionId askedMrid, ModuleRevisionId foundMrid) {
        return delegate.accept(IvyEJHelper.getExactRevisionId(askedMrid), IvyEJHelper.getExactRevisionId(foundMrid));
    }

    @Override
    public boolean needModuleDescriptor(ModuleRevisionId askedMrid, ModuleRevisionId foundMrid) {
        return delegate.needModuleDescriptor(
                IvyEJHelper.getExactRevisionId(askedMrid),
                IvyEJHelper.getExactRevisionId(foundMrid));
    }

    /**
     * Only the asked id is converted; the found descriptor is checked as given.
     */
    @Override
    public boolean accept(ModuleRevisionId askedMrid, ModuleDescriptor foundMD) {
        return delegate.accept(IvyEJHelper.getExactRevisionId(askedMrid), foundMD);
    }

    /**
     * Both ids are converted before the delegate compares them, and staticComparator is passed on
     * untouched.
     */
    @Override
    public int compare(
    		ModuleRevisionId askedMrid, 
    		ModuleRevisionId foundMrid,
    		Comparator<ModuleRevisionId> staticComparator) {
        return delegate.compare(
        		IvyEJHelper.getExactRevisionId(askedMrid), 
        		IvyEJHelper.getExactRevisionId(foundMrid), 
        		staticComparator);
    }

    /**
     * A delegate named semver reports semver(checked), with no space between the two parts.
     */
    @Override
    public String getName() {
        return delegate.getName() + "(checked)";
    }

}
