# Signs in with the organisation account and makes sure the monitoring application exists in Azure
# AD, with a service principal that has the Reader role on the subscription. Prints the identifiers
# the monitor needs:
#   SubscriptionId : <id>
#   TenantId : <id>
#   ApplicationId : <id>
# or the failure text of the step that failed.
# Arguments: subscription id, user, password ('*****': the password is in the environment variable
# <subscription id>##<user>), the application key, the Azure environment name.
param([string]$SubscriptionId, [string]$UserName, [string]$Password, [string]$AppKey, [string]$EnvironmentName)
$ErrorActionPreference = 'Stop'
if ($Password -eq '*****') {
    $Password = [Environment]::GetEnvironmentVariable("$SubscriptionId##$UserName")
}
try {
    $securePassword = ConvertTo-SecureString $Password -AsPlainText -Force
    $credential = New-Object System.Management.Automation.PSCredential($UserName, $securePassword)
    Connect-AzAccount -Credential $credential -Environment $EnvironmentName -Subscription $SubscriptionId | Out-Null
} catch {
    Write-Output $_.Exception.Message
    exit
}
$context = Get-AzContext
$appName = "AMServerMonitoring-$SubscriptionId"
try {
    $app = Get-AzADApplication -DisplayName $appName
} catch {
    Write-Output "AzureDiscoveryError : Getting Azure AD Application Failed"
    exit
}
if (-not $app) {
    try {
        $secureKey = ConvertTo-SecureString $AppKey -AsPlainText -Force
        $app = New-AzADApplication -DisplayName $appName -IdentifierUris "https://$appName" -Password $secureKey
    } catch {
        Write-Output "AzureDiscoveryError : Creating Azure AD Application Failed"
        exit
    }
}
try {
    $principal = Get-AzADServicePrincipal -ApplicationId $app.ApplicationId
} catch {
    Write-Output "AzureDiscoveryError : Getting Azure AD Service Principal Failed"
    exit
}
if (-not $principal) {
    try {
        $principal = New-AzADServicePrincipal -ApplicationId $app.ApplicationId
    } catch {
        Write-Output "AzureDiscoveryError : Creating Azure AD Service Principal Failed"
        exit
    }
}
try {
    if (-not (Get-AzRoleAssignment -ObjectId $principal.Id -RoleDefinitionName Reader -Scope "/subscriptions/$SubscriptionId")) {
        New-AzRoleAssignment -ObjectId $principal.Id -RoleDefinitionName Reader -Scope "/subscriptions/$SubscriptionId" | Out-Null
    }
} catch {
    Write-Output "RoleAssigned = False"
    exit
}
Write-Output "SubscriptionId : $($context.Subscription.Id)"
Write-Output "TenantId : $($context.Tenant.Id)"
Write-Output "ApplicationId : $($app.ApplicationId)"
