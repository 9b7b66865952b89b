# Tests that the server can be reached through PowerShell remoting with the given credentials.
# Arguments: host, user, password ('*****': the password is in the environment variable <host>##<user>).
# Prints "<code> <PowerShell version>": 0 remoting is not enabled, 1 PowerShell older than 2.0,
# 5 access denied, 2 connected; or "Error: Test connection with remote server failed. (<reason>)".
param([string]$HostName, [string]$UserName, [string]$Password)
try {
    if ($Password -eq '*****') {
        $Password = [Environment]::GetEnvironmentVariable("$HostName##$UserName")
    }
    $remote = @{ ComputerName = $HostName; ErrorAction = 'Stop' }
    if ($UserName) {
        $securePassword = ConvertTo-SecureString $Password -AsPlainText -Force
        $remote.Credential = New-Object System.Management.Automation.PSCredential($UserName, $securePassword)
    }
    try {
        Test-WSMan @remote | Out-Null
    } catch [System.UnauthorizedAccessException] {
        Write-Output "5 0"
        exit
    } catch {
        if ($_.Exception.Message -match 'Access is denied') { Write-Output "5 0" } else { Write-Output "0 0" }
        exit
    }
    $version = Invoke-Command @remote -ScriptBlock { $PSVersionTable.PSVersion }
    if ($version.Major -lt 2) {
        Write-Output "1 $($version.Major).$($version.Minor)"
    } else {
        Write-Output "2 $($version.Major).$($version.Minor)"
    }
} catch {
    Write-Output "Error: Test connection with remote server failed. ($($_.Exception.Message))"
}
