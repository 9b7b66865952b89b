package com.adventnet.appmanager.cloud.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CloudConstants {

	/**
	 * The kubectl commands of one Kubernetes poll, in the order they run; each is also the key its
	 * result is kept under.
	 */
	public static final List<String> kubectlCommands = List.of(
			"kubectl version -o json",
			"kubectl get namespaces -o json",
			"kubectl get componentstatuses -o json --all-namespaces",
			"kubectl get nodes -o json",
			"kubectl get pods -o json --all-namespaces",
			"kubectl get services -o json --all-namespaces",
			"kubectl get deployments -o json --all-namespaces",
			"kubectl get persistentvolumes -o json --all-namespaces",
			"kubectl get persistentvolumeclaims -o json --all-namespaces",
			"kubectl describe nodes");

	/**
	 * The pods Kubernetes itself runs: a part of the pod name and the pod's app label.
	 */
	public static final Map<String, String> defaultPods = new LinkedHashMap<>();

	/**
	 * UTC times of the Azure Monitor timespans.
	 */
	public static final DateFormat SDFWITHOUTMILLISEONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	static {
		defaultPods.put("kube-proxy", "kube-proxy");
		defaultPods.put("kube-flannel-ds", "flannel");
		defaultPods.put("coredns", "kube-dns");
		defaultPods.put("kubernetes-dashboard", "kubernetes-dashboard");
		defaultPods.put("kube-scheduler", "-");
		defaultPods.put("kube-controller", "-");
		defaultPods.put("kube-apiserver", "-");
		defaultPods.put("etcd", "-");
		SDFWITHOUTMILLISEONDS.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
