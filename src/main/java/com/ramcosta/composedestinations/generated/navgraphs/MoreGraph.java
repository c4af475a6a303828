/*
 * Defines the single shared instance of the nested graph with route "more". Its one destination,
 * MoreDestination, is assigned as the start route in the static block. Default transitions are
 * null. Arguments, deep links, base route and nested graphs come from the NestedNavGraphSpec
 * defaults. With no arguments, all argsFrom, requireGraphArgs and invoke overloads traffic in
 * Unit, and the Object-typed ones forward to void or Unit-typed twins.
 */
package com.ramcosta.composedestinations.generated.navgraphs;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.lifecycle.SavedStateHandle;

import java.util.List;

import kotlin.Unit;
import unnamed.Lists;
import unnamed.MoreDestination;
import androidx.navigation.NamedNavArgument;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavDeepLink;
import unnamed.NavDestination;
import unnamed.NavGraph;
import unnamed.NavGraphBase;
import unnamed.NavRoute;
import unnamed.NavTransitions;
import unnamed.NestedNavGraphSpec;
import unnamed.RouteSpec;

/**
 * Graph {MoreGraph}
 */
@Keep
public final class MoreGraph extends NavGraphBase implements NestedNavGraphSpec {
	/**
	 * First static to run; startRoute is still null while the private constructor executes.
	 */
	public static final MoreGraph INSTANCE = new MoreGraph();

	private static final RouteSpec startRoute;

	private static final String route = "more";

	public static final int $stable = 8;

	public List<NamedNavArgument> getArguments() {
		return NestedNavGraphSpec.super.getArguments();
	}

	public NavRoute invoke() {
		return NestedNavGraphSpec.super.invoke();
	}

	public String getBaseRoute() {
		return NestedNavGraphSpec.super.getBaseRoute();
	}

	public NavTransitions.Config getDefaultTransitions() {
		return defaultTransitions;
	}

	public List<NavDeepLink> getDeepLinks() {
		return NestedNavGraphSpec.super.getDeepLinks();
	}

	public List<NavDestination> getDestinations() {
		// Only destination, the same object the static block sets as start route.
		return Lists.listOf(MoreDestination.INSTANCE);
	}

	public List<NavGraph> getNestedNavGraphs() {
		return NestedNavGraphSpec.super.getNestedNavGraphs();
	}

	public String getRoute() {
		return route;
	}

	public RouteSpec getStartRoute() {
		return startRoute;
	}

	public String toString() {
		return "MoreGraph";
	}

	private MoreGraph() {
	}

	static {
		// Reading MoreDestination.INSTANCE initializes that class if needed; startRoute is final
		// and set only here.
		RouteSpec moreRoute = MoreDestination.INSTANCE;
		startRoute = moreRoute;
	}

	/**
	 * Null, so no graph-level default transitions.
	 */
	private static final NavTransitions.Config defaultTransitions = null;

	public Unit argsFrom(NavBackStackEntry backStackEntry) {
		return NestedNavGraphSpec.super.argsFrom(backStackEntry);
	}

	/**
	 * Object-typed twin returning the same Unit.
	 */
	public Object argsFrom_2(NavBackStackEntry backStackEntry) {
		return argsFrom(backStackEntry);
	}

	/**
	 * Forwards to argsFrom_3 and then returns Unit.INSTANCE; any exception from the default
	 * propagates.
	 */
	public Object argsFrom(Bundle bundle) {
		argsFrom_3(bundle);
		return Unit.INSTANCE;
	}

	public void argsFrom_3(Bundle bundle) {
		NestedNavGraphSpec.super.argsFrom(bundle);
	}

	/**
	 * SavedStateHandle form, same Unit result.
	 */
	public Object argsFrom(SavedStateHandle savedStateHandle) {
		argsFrom_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void argsFrom_4(SavedStateHandle savedStateHandle) {
		NestedNavGraphSpec.super.argsFrom(savedStateHandle);
	}

	/**
	 * Calls the void twin and returns Unit.INSTANCE; failures in the interface check surface here.
	 */
	public Object requireGraphArgs(NavBackStackEntry backStackEntry) {
		requireGraphArgs_2(backStackEntry);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_2(NavBackStackEntry backStackEntry) {
		NestedNavGraphSpec.super.requireGraphArgs(backStackEntry);
	}

	/**
	 * Bundle form of the same check.
	 */
	public Object requireGraphArgs(Bundle bundle) {
		requireGraphArgs_3(bundle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_3(Bundle bundle) {
		NestedNavGraphSpec.super.requireGraphArgs(bundle);
	}

	/**
	 * SavedStateHandle form of the same check.
	 */
	public Object requireGraphArgs(SavedStateHandle savedStateHandle) {
		requireGraphArgs_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_4(SavedStateHandle savedStateHandle) {
		NestedNavGraphSpec.super.requireGraphArgs(savedStateHandle);
	}

	public NavRoute invoke(Unit navArgs) {
		return NestedNavGraphSpec.super.invoke(navArgs);
	}

	// Untyped entry point, delegates to the typed invoke
	public NavRoute invoke(Object navArgs) {
		// Null passes the cast; any other non-Unit object throws ClassCastException.
		return invoke((Unit) navArgs);
	}
}
