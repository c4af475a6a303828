/*
 * Defines the single shared instance of the nested graph with route "home". Its one destination,
 * HomeDestination, is also its start route, and BottomGraph uses this graph as its own start
 * route. Start route and route are plain static initializers, so no static block is needed.
 * Default transitions are null. Everything else falls through to the NestedNavGraphSpec defaults,
 * with Unit as the argument type throughout.
 */
package com.ramcosta.composedestinations.generated.navgraphs;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.lifecycle.SavedStateHandle;

import java.util.List;

import kotlin.Unit;
import unnamed.HomeDestination;
import unnamed.Lists;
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
 * Graph {HomeGraph}
 */
@Keep
public final class HomeGraph extends NavGraphBase implements NestedNavGraphSpec {
	/**
	 * Created before startRoute and defaultTransitions are assigned, so the private constructor
	 * must not read them.
	 */
	public static final HomeGraph INSTANCE = new HomeGraph();

	/**
	 * Assigned inline in textual order, just after INSTANCE; it is set once HomeGraph's class
	 * initialization finishes.
	 */
	private static final RouteSpec startRoute = HomeDestination.INSTANCE;

	private static final String route = "home";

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
		// Single destination, the same object as the start route.
		return Lists.listOf(HomeDestination.INSTANCE);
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
		return "HomeGraph";
	}

	private HomeGraph() {
	}

	/**
	 * Null means this graph supplies no transitions of its own.
	 */
	private static final NavTransitions.Config defaultTransitions = null;

	public Unit argsFrom(NavBackStackEntry backStackEntry) {
		return NestedNavGraphSpec.super.argsFrom(backStackEntry);
	}

	/**
	 * Object-typed twin of argsFrom(NavBackStackEntry), returning the same Unit.
	 */
	public Object argsFrom_2(NavBackStackEntry backStackEntry) {
		return argsFrom(backStackEntry);
	}

	/**
	 * The void twin runs the interface default; the returned value is always Unit.INSTANCE.
	 */
	public Object argsFrom(Bundle bundle) {
		argsFrom_3(bundle);
		return Unit.INSTANCE;
	}

	public void argsFrom_3(Bundle bundle) {
		NestedNavGraphSpec.super.argsFrom(bundle);
	}

	/**
	 * SavedStateHandle form, with the same Unit result.
	 */
	public Object argsFrom(SavedStateHandle savedStateHandle) {
		argsFrom_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void argsFrom_4(SavedStateHandle savedStateHandle) {
		NestedNavGraphSpec.super.argsFrom(savedStateHandle);
	}

	/**
	 * Lets any failure from the interface check propagate; otherwise it returns Unit.INSTANCE.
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
		// Null passes the cast unchanged; a non-Unit object throws ClassCastException.
		return invoke((Unit) navArgs);
	}
}
