package com.ramcosta.composedestinations.generated.navgraphs;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.lifecycle.u;

import java.util.List;

import kotlin.Unit;
import unnamed.Lists;
import unnamed.NavArgument;
import unnamed.NavBackStackEntry;
import unnamed.NavDeepLink;
import unnamed.NavDestination;
import unnamed.NavGraph;
import unnamed.NavGraphBase;
import unnamed.NavRoute;
import unnamed.NavTransitions;
import unnamed.NestedNavGraphSpec;
import unnamed.RouteSpec;
import unnamed.ShoppingListDestination;

/**
 * Graph {ShoppingListGraph}
 */
@Keep
public final class ShoppingListGraph extends NavGraphBase implements NestedNavGraphSpec {
	/**
	 * Instantiated before startRoute's initializer runs. This is safe only while the constructor
	 * stays empty.
	 */
	public static final ShoppingListGraph INSTANCE = new ShoppingListGraph();

	/**
	 * Must be the same instance listed in getDestinations, or the graph starts at a screen it does
	 * not contain.
	 */
	private static final RouteSpec startRoute = ShoppingListDestination.INSTANCE;

	private static final String route = "shopping_list";

	public static final int $stable = 8;

	public List<NavArgument> getArguments() {
		return NestedNavGraphSpec.DefaultImpls.d(this);
	}

	public NavRoute invoke() {
		return NestedNavGraphSpec.DefaultImpls.h(this);
	}

	public String getBaseRoute() {
		return NestedNavGraphSpec.DefaultImpls.e(this);
	}

	/**
	 * Always null, so this graph sets no transitions of its own.
	 */
	public NavTransitions.Config getDefaultTransitions() {
		return defaultTransitions;
	}

	public List<NavDeepLink> getDeepLinks() {
		return NestedNavGraphSpec.DefaultImpls.f(this);
	}

	public List<NavDestination> getDestinations() {
		return Lists.listOf(ShoppingListDestination.INSTANCE);
	}

	public List<NavGraph> getNestedNavGraphs() {
		return NestedNavGraphSpec.DefaultImpls.g(this);
	}

	public String getRoute() {
		return route;
	}

	public RouteSpec getStartRoute() {
		return startRoute;
	}

	public String toString() {
		return "ShoppingListGraph";
	}

	private ShoppingListGraph() {
	}

	private static final NavTransitions.Config defaultTransitions = null;

	public Unit argsFrom(NavBackStackEntry backStackEntry) {
		return NestedNavGraphSpec.DefaultImpls.a(this, backStackEntry);
	}

	public Object argsFrom_2(NavBackStackEntry backStackEntry) {
		return argsFrom(backStackEntry);
	}

	/**
	 * Always returns Unit.INSTANCE, whatever the bundle holds.
	 */
	public Object argsFrom(Bundle bundle) {
		argsFrom_3(bundle);
		return Unit.INSTANCE;
	}

	public void argsFrom_3(Bundle bundle) {
		NestedNavGraphSpec.DefaultImpls.b(this, bundle);
	}

	public Object argsFrom(u savedStateHandle) {
		argsFrom_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void argsFrom_4(u savedStateHandle) {
		NestedNavGraphSpec.DefaultImpls.c(this, savedStateHandle);
	}

	/**
	 * The Object overload wraps the void call. The result is always Unit.INSTANCE.
	 */
	public Object requireGraphArgs(NavBackStackEntry backStackEntry) {
		requireGraphArgs_2(backStackEntry);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_2(NavBackStackEntry backStackEntry) {
		NestedNavGraphSpec.DefaultImpls.j(this, backStackEntry);
	}

	public Object requireGraphArgs(Bundle bundle) {
		requireGraphArgs_3(bundle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_3(Bundle bundle) {
		NestedNavGraphSpec.DefaultImpls.k(this, bundle);
	}

	public Object requireGraphArgs(u savedStateHandle) {
		requireGraphArgs_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_4(u savedStateHandle) {
		NestedNavGraphSpec.DefaultImpls.l(this, savedStateHandle);
	}

	public NavRoute invoke(Unit navArgs) {
		return NestedNavGraphSpec.DefaultImpls.i(this, navArgs);
	}

	// Untyped entry point, delegates to the typed invoke
	public NavRoute invoke(Object navArgs) {
		// A non-Unit argument throws ClassCastException. A null argument is cast and passed on
		// unchanged.
		return invoke((Unit) navArgs);
	}
}
